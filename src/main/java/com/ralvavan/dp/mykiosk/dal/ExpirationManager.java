/*
 * Records, per file path, when a document was first seen and derives the days of use left from
 * that start plus a credit raised by purchased SKUs. Start dates live in a JSON map in a ".data"
 * file under the cache folder, read at construction and written only by save; the credit and
 * consumed SKUs stay in memory.
 */
package com.ralvavan.dp.mykiosk.dal;

import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class ExpirationManager {

	Gson _gson = new GsonBuilder().create();
	Map<String, Long> _expirations = Collections.synchronizedMap(new HashMap<String, Long>());
	File _db;
	Type _type = new TypeToken<Map<String, Long>>() {}.getType();
	Set<String> _consumedSkus = new HashSet<String>();
	/**
	 * Credit in days; starts at 15, and resetCredit brings it back there.
	 */
	int _skuSum = 15;

	public ExpirationManager(String cacheFolderPath) {
		_db = new File(cacheFolderPath, ".data");
		load();
	}

	protected void load() {

		FileReader fr = null;
		boolean fileInvalid = false;

		try {
			// Cleared first, so a missing or broken file leaves an empty map; a broken file is
			// also deleted.
			_expirations.clear();
			fr = new FileReader(_db);

			final Map<String, Long> tmp = _gson.<Map<String, Long>> fromJson(fr, _type);
			if (tmp != null) {
				_expirations.putAll(tmp);
			}

		} catch (final FileNotFoundException e) {
			// no saved expirations yet

		} catch (final Exception e) {
			fileInvalid = true;
			e.printStackTrace();

		} finally {
			IOUtils.closeQuietly(fr);

			if (fileInvalid && _db != null) {
				_db.delete();
			}
		}
	}

	protected void checkIssue(String filePath) {
		// Querying an unknown path registers it with the current time as its start.
		if (_expirations.get(filePath) == null) {
			addIssue(filePath);
		}
	}

	public void save() throws IOException {
		final FileWriter fw = new FileWriter(_db);
		_gson.toJson(_expirations, fw);
		IOUtils.closeQuietly(fw);

	}

	public void addIssue(String filePath) {
		_expirations.put(filePath, System.currentTimeMillis());
	}

	public void removeIssue(Document document) {
		_expirations.remove(document.getPath());
	}

	public Long getStartDate(String filePath) {
		checkIssue(filePath);
		return _expirations.get(filePath);
	}

	public int getDaysLeft(String filePath) {
		checkIssue(filePath);
		// Example: started 3 days ago with credit 15 gives -3 + 15 = 12. Division truncates toward
		// zero, so 2.5 days ago counts as 2, giving 13; negative results become 0.
		return (int) Math.max(0, (getStartDate(filePath) - System.currentTimeMillis()) / (24 * 60 * 60 * 1000) + _skuSum);
	}

	public void registerSku(String sku, String skuName) {
		// Each SKU counts once until resetCredit: the 30days name adds 60 days, the 256days name
		// adds 365, and any other name adds nothing but still marks the SKU.
		if (!_consumedSkus.contains(sku)) {
			if (skuName.equals("ralvavan_document_viewer_30days")) {
				_skuSum += 60;
			} else if (skuName.equals("ralvavan_document_viewer_256days")) {
				_skuSum += 365;
			}
			_consumedSkus.add(sku);
		}
	}

	public void resetCredit() {
		_skuSum = 15;
		_consumedSkus.clear();
	}
}
