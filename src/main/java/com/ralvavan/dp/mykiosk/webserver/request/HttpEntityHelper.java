/*
 * Builds HttpCore response entities whose bytes are produced only when the entity is written out:
 * a UTF-8 string, a file's raw bytes, the same file labelled text/html, or an empty body.
 */
package com.ralvavan.dp.mykiosk.webserver.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

public class HttpEntityHelper {

	//simple Helper to build Json response
	public static HttpEntity buildEntityFromJSON(final String json)
	{
		// No content type is set here; callers such as PatternCommandHandler set the header
		// themselves.
		EntityTemplate body= new EntityTemplate( new ContentProducer(){

			public void writeTo( final OutputStream outStream ) throws IOException
			{
				OutputStreamWriter writer = new OutputStreamWriter( outStream, "UTF-8" );
				writer.write(json);
				writer.flush();
			}
		});
		return body;
	}

	public static HttpEntity buildEntityFromFile(final String filePath)
	{
		EntityTemplate body= new EntityTemplate( new ContentProducer(){

			public void writeTo( final OutputStream outStream ) throws IOException
			{
				// The file is opened anew on each write, so a missing file fails only then, with
				// the IOException reaching whoever calls writeTo.
				try (FileInputStream inputStream = new FileInputStream(new File(filePath))) {
					int read = 0;
					byte[] buff = new byte[1024];
					while ((read = inputStream.read(buff)) >= 0) {
						outStream.write(buff, 0, read);
					}
					outStream.flush();
				}
			}
		});
		return body;
	}

	public static HttpEntity buildHTMLPageEntity(String filePath) {
		// The cast holds because buildEntityFromFile returns an EntityTemplate.
		EntityTemplate body = (EntityTemplate) buildEntityFromFile(filePath);
		body.setContentType("text/html");
		return body;
	}


	public static HttpEntity buildEmptyEntity() {
		EntityTemplate body= new EntityTemplate( new ContentProducer(){

			public void writeTo( final OutputStream outStream ) throws IOException
			{
				OutputStreamWriter writer = new OutputStreamWriter( outStream, "UTF-8" );
				writer.write("");
				writer.flush();
			}
		});
		return body;
	}

}
