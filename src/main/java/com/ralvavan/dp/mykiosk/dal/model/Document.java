package com.ralvavan.dp.mykiosk.dal.model;

import android.content.Context;

import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.utils.files.FilePathUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

/** Model of a document */
public class Document implements Serializable, Comparable<Document>
{

	private static final long serialVersionUID = -2371579634585793304L;

	/** Debug launch flag */
	public static final int LAUNCH_FLAG_DEBUG = 1; 
	/** Ignore the guixml */
	public static final int LAUNCH_FLAG_IGNORE_GUIXML = 2;
	
	/** Type of document */
	public static enum Type {
		AnimatedComics(R.string.afdpmk_type_comics_animated),
		PageComics(R.string.afdpmk_type_comics_page),
		AvePdf(R.string.afdpmk_type_ave_pdf),
		AveMag(R.string.afdpmk_type_ave_mag),
		Unknown(R.string.afdpmk_type_unknown);
		
		/** Resource ID */
		private int _resourceId;
		
		/** Default constructor */
		Type(int resourceId)
		{
			_resourceId = resourceId;
		}
		
		/** to string method */
		public String toString(Context context)
		{
			return context.getString(_resourceId);
		}
	}
	
	/** ZIP/ZAVE path */
	private String _path;

	/** Path where the zip is extracted */
	private String _unzipPath;

	/** Document's title */
	private String _title;

	/** Document's Cover name */
	private String _coverName;
	
	/** Document's Cover path */
	private String _coverPath;
	
	/** Authors */
	private ArrayList<String> _authors; 
	
	/** Publisher */
	private String _publisher; 
	
	/** Collections */
	private ArrayList<String> _collections; 
	
	/** File modification date */
	private long _modifiedDate;
	
	/** Document size */
	private long _size;
	
	/** Can be usable or not */
	private boolean _enabled = true;
	
	/** Extraction Progress */
	private int _progress = 0;
	
	/** Number of files being extracted */
	private int _nOfFiles = 0;
	
	/** Bounded devices */
	private ArrayList<String> _devices;
	
	/** Extraction state */
	private boolean _isExtracted;
	
	/** Type of document */
	private Type _type = Type.Unknown;
	
	/** Cover HD path */
	private File _coverHD;
	
	/** Number of pages */
	private int _pageCount = -1;
	
	/** Launch flags */
	private int _launchFlags = 0; 

	/**
	 * Default constructor 
	 */
	public Document()
	{
		_collections = new ArrayList<String>();
		_authors = new ArrayList<String>();
		_devices = new ArrayList<String>();
	}
	
	/**
	 * Constructor
	 * @param path Path of the document
	 */
	public Document(String path)
	{
		super();
		_path = path;
		_collections = new ArrayList<String>();
		_authors = new ArrayList<String>();
		_devices = new ArrayList<String>();
	}
	
	/**
	 * Get the cache directory
	 * @return the cache directory
	 */
	public String getCacheDir() {
		String unzipPath = getUnzipPath();
		if(unzipPath != null && !unzipPath.contains(MKConstants.CACHE_FOLDER_PATH))
		{
			unzipPath = null;
		}
		return unzipPath;
	}
	
	/**
	 * Get if the cache folder available
	 * @return true if the cache folder is available
	 */
	public boolean isAvailableCacheDir() {
		boolean res = false;
		String unzipPath = getUnzipPath();
		if(unzipPath != null && unzipPath.contains(MKConstants.CACHE_FOLDER_PATH))
		{
			res = true;
		}
		
		if(res)
		{
			// The path points to the cache folder, check its content
			String [] files = new File(getUnzipPath()).list();
			// It must contain more than three files
			if((files == null) || (files.length <= 3))
			{
				res = false;
			}
		}
		
		return res;
	}

	/**
	 * getter
	 * @return Path value
	 */
	public String getPath()
	{
		return _path;
	}

	/**
	 * setter
	 * @param path New path value
	 */
	public void setPath(String path)
	{
		_path = path;
	}

	/**
	 * getter
	 * @return File name
	 */
	public String getFileName() 
	{
		return FilePathUtils.getFileNameProper(_path);
	}
	
	/**
	 * Get if the file is in zip format
	 * @return true if the file is in zip format
	 */
	public boolean isZipFormat()
	{
		return !new File(_path).isDirectory() && (_path.toLowerCase().endsWith(".zip") || _path.toLowerCase().endsWith(".zave"));
	}
	
	/**
	 * getter
	 * @return Unzip path
	 */
	public String getUnzipPath() 
	{
		if(!isZipFormat() && _unzipPath == null)
		{
			_unzipPath = _path;
		}
		return _unzipPath;
	}

	/**
	 * setter 
	 * @param unzipPath New unzip path
	 */
	public void setUnzipPath(String unzipPath)
	{
		_unzipPath = unzipPath;
	}

	/**
	 * getter
	 * @return the title
	 */
	public String getTitle()
	{
		return _title;
	}

	/**
	 * setter
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		_title = title;
	}

	/**
	 * getter
	 * @return the cover
	 */
	public String getCoverName()
	{
		return _coverName;
	}
	
	/**
	 * setter
	 * @param cover the cover name to set
	 */
	public void setCoverName(String cover)
	{
		_coverName = cover;
	}
	
	/**
	 * getter
	 * @return the cover
	 */
	public String getCoverPath()
	{
		return _coverPath;
	}
	
	/**
	 * setter
	 * @param cover the cover to set
	 */
	public void setCoverPath(String cover)
	{
		_coverPath = cover;
	}
	
	/**
	 * getter
	 * @return the collections
	 */
	public ArrayList<String> getCollections() 
	{
		return _collections;
	}

	/**
	 * setter
	 * @param collections the collections to set
	 */
	public void setCollections(ArrayList<String> collections) 
	{
		_collections = collections;
	}

	/**
	 * Add a new collection
	 * @param collection Collection
	 */
	public void addCollection(String collection)
	{
		_collections.add(collection);
	}
	
	/**
	 * getter
	 * @return the authors
	 */
	public ArrayList<String> getAuthors()
	{
		return _authors;
	}

	/**
	 * setter
	 * @param authors the authors to set
	 */
	public void setAuthors(ArrayList<String> authors)
	{
		_authors = authors;
	}
	
	/**
	 * add author
	 * @param author the authors to add
	 */
	public void addAuthor(String author) {
		_authors.add(author);
		
	}
	
	/**
	 * getter
	 * @return the publisher
	 */
	public String getPublisher()
	{
		return _publisher;
	}

	/**
	 * setter
	 * @param publisher the publisher to set
	 */
	public void setPublisher(String publisher)
	{
		_publisher = publisher;
	}
	
	
	/**
	 * getter
	 * @return the modified date
	 */
	public long getModifiedDate()
	{
		return _modifiedDate;
	}

	
	/**
	 * setter
	 * @param modifiedDate file modification date
	 */
	public void setModifiedDate(long modifiedDate)
	{
		_modifiedDate = modifiedDate;
	}
	
	/**
	 * getter
	 * @return the enable value
	 */
	public boolean isEnabled()
	{
		return _enabled;
	}
	
	/**
	 * setter
	 */
	public void setEnabled(boolean value)
	{
		_enabled = value;
	}
	
	/**
	 * Get the extraction progress
	 * @return Extraction progress
	 */
	public int getProgress()
	{
		return _progress;
	}
	
	/**
	 * Set the extraction progress
	 * @param progress Extraction progress
	 */
	public void setProgress(int progress)
	{
		_progress = progress;
	}
	
	/**
	 * Get the number of files in the zip
	 * @return Number of files
	 */
	public int getnOfFiles()
	{
		return _nOfFiles;
	}
	
	/**
	 * Set the number of files in the zip
	 * @param nOfFiles Number of files
	 */
	public void setnOfFiles(int nOfFiles)
	{
		_nOfFiles = nOfFiles;
	}
	
	/**
	 * Is the document extracted
	 * @return Extraction state
	 */
	public boolean isExtracted()
	{
		return _isExtracted;
	}
	
	/**
	 * Modify the state of extraction
	 * @param extracted
	 */
	public void setExtractedState(boolean extracted)
	{
		_isExtracted = extracted;
	}
	
	/**
	 * getter
	 * @return true if devices are bounded to this document (if empty, the document 
	 * is unbounded)
	 */
	public boolean hasProsisionedDevices()
	{
		return !_devices.isEmpty();
	}
	
	/**
	 * getter
	 * @return the device list
	 */
	public ArrayList<String> getProvisionedDevices()
	{
		return _devices;
	}
	
	/**
	 * setter
	 * @param devices devices bounded to this document
	 */
	public void setProvisionedDevices(ArrayList<String> devices)
	{
		_devices.clear();
		_devices.addAll(devices);
	}
	
	/**
	 * add a device to the provisioned devices list
	 * @param serial the device's serial
	 */
	public void addProvisionedDevice(String serial)
	{
		_devices.add(serial);
	}
	
	/**
	 * Get the type of valid document
	 * @return Type of document
	 */
	public Type getType()
	{
		return _type;
	}
	
	/**
	 * Set the type of valid document
	 * @param type Type of document
	 */
	public void setType(Type type)
	{
		_type = type;
	}
	
	/**
	 * Get the number of pages
	 * @return Number of pages
	 */
	public int getPageCount()
	{
		return _pageCount;
	}
	
	/**
	 * Set the number of pages
	 * @param pageCount Number of pages
	 */
	public void setPageCount(int pageCount)
	{
		_pageCount = pageCount;
	}
	
	/**
	 * Get the HD cover
	 * @return HD cover path
	 */
	public File getCoverHD()
	{
		return _coverHD;
	}
	
	/**
	 * Set HD cover path
	 * @param coverHD HD cover path
	 */
	public void setCoverHD(File coverHD)
	{
		_coverHD = coverHD;
	}
	
	/**
	 * Get the document size 
	 * @return Document size
	 */
	public long getSize()
	{
		return _size;
	}
	
	/**
	 * Set the document size 
	 * @param size Document size
	 */
	public void setSize(Long size)
	{
		_size = size;
	}
	
	/**
	 * Get the document in an XML string 
	 * @return XML string
	 */
	public String toXMLString()
	{
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<document>");
		xmlBuilder.append("<title>");
		xmlBuilder.append(StringEscapeUtils.escapeXml(_title));
		xmlBuilder.append("</title>");
		xmlBuilder.append("<cover>");
		xmlBuilder.append(StringEscapeUtils.escapeXml(_coverName));
		xmlBuilder.append("</cover>");
		
		for (String author : _authors)
		{
			xmlBuilder.append("<author>");
			xmlBuilder.append(StringEscapeUtils.escapeXml(author));
			xmlBuilder.append("</author>");
		}
		
		xmlBuilder.append("<publisher>");
		xmlBuilder.append(StringEscapeUtils.escapeXml(_publisher));
		xmlBuilder.append("</publisher>");
		
		for (String collection : _collections)
		{
			xmlBuilder.append("<collection>");
			xmlBuilder.append(StringEscapeUtils.escapeXml(collection));
			xmlBuilder.append("</collection>");
		}
		
		// Document paths
		xmlBuilder.append("<localPath>");
		xmlBuilder.append(StringEscapeUtils.escapeXml(_path));
		xmlBuilder.append("</localPath>");
		xmlBuilder.append("<localUnzipPath>");
		xmlBuilder.append(StringEscapeUtils.escapeXml(_unzipPath));
		xmlBuilder.append("</localUnzipPath>");
		xmlBuilder.append("<localCoverPath>");
		xmlBuilder.append(StringEscapeUtils.escapeXml(_coverPath));
		xmlBuilder.append("</localCoverPath>");
		xmlBuilder.append("<localModifiedDate>");
		xmlBuilder.append(_modifiedDate);
		xmlBuilder.append("</localModifiedDate>");
		xmlBuilder.append("<localExtracted>");
		xmlBuilder.append(_isExtracted);
		xmlBuilder.append("</localExtracted>");
		
		// Provisioned devices
		for (String serial : _devices)
		{
			xmlBuilder.append("<localDevice>");
			xmlBuilder.append(serial);
			xmlBuilder.append("</localDevice>");
		}
		
		// Type of document
		xmlBuilder.append("<type value='" + _type.toString() + "'/>");
		
		// Page count
		xmlBuilder.append("<pageCount value='" + _pageCount + "'/>");
		
		// Cover HD
		if (_coverHD != null)
		{
			xmlBuilder.append("<coverHD>" + new File(_unzipPath).toURI().relativize(_coverHD.toURI()).getPath() + "</coverHD>");
		}
		
		// Size
		xmlBuilder.append("<size value='" + _size + "'/>");
		
		xmlBuilder.append("</document>");
		
		return xmlBuilder.toString();
	}

	@Override
	public int compareTo(Document another) 
	{
		return _path.compareTo(another._path);
	}

	@Override
	public int hashCode()
	{
		return _path.hashCode();
	}

	/**
	 * Get some launching flags
	 * @return the launch flags
	 */
	public int getLaunchFlags()
	{
		return _launchFlags;
	}
	
	/**
	 * Setter of launch flags
	 * @param flags
	 */
	public void setLaunchFlags(int flags)
	{
		_launchFlags = flags;
	}
}
