/*
 * Answers /pattern requests with JSON. handle strips the prefix from the URI to get a command,
 * sends commands starting with get to processGetPattern and those starting with create to
 * processCreatePattern, and gives anything else an empty body. Every path sets the
 * application/json header. processGetPattern fills a fixed title-to-id map for the known list and
 * turns it, through buildResponseForGetPattern and Gson, into a JSON array of two-key objects.
 */
package com.ralvavan.dp.mykiosk.webserver.request;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class PatternCommandHandler implements HttpRequestHandler {

	private Gson _gson;

	public PatternCommandHandler(Context context) {
		_gson = new Gson();
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {

		// Extract the request for something like: "/pattern?getCollections"
		String requestUri = request.getRequestLine().getUri();

		// Full qualification of the request
		String command = requestUri.replace("/pattern?", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// replace removes the prefix wherever it occurs, so /pattern?getAuthors becomes
		// getAuthors; a URI without it keeps its leading slash and so gets the empty body.
		if (command != null) {
			HttpEntity entity = null;
			if (command.startsWith("get")) { //$NON-NLS-1$
				entity = processGetPattern(command);
			} else if (command.startsWith("create")) { //$NON-NLS-1$
				entity = processCreatePattern(command);
			} else {
				entity = HttpEntityHelper.buildEntityFromJSON(""); //$NON-NLS-1$
			}
			response.setHeader("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setEntity(entity);

		}
	}

	/**
	 * Whichever create command is given, the response is an empty JSON body.
	 */
	public HttpEntity processCreatePattern(String command) {
		if (command.startsWith("createCollection")) { //$NON-NLS-1$

		} else if (command.startsWith("createAuthor")) { //$NON-NLS-1$

		} else if (command.startsWith("createPublisher")) { //$NON-NLS-1$

		}
		return HttpEntityHelper.buildEntityFromJSON("");
	}

	public HttpEntity processGetPattern(String command) {
		Map<String, String> values = new HashMap<String, String>();
		String keyTitle = ""; //$NON-NLS-1$
		String keyId = ""; //$NON-NLS-1$
		// Names are matched exactly here, though handle dispatched on a prefix, so getAuthors?x or
		// any other unknown get command leaves the map empty and produces [].
		if (command.equals("getCollections")) { //$NON-NLS-1$
			values.put("Collections1", "idc1"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Collections2", "idc2"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Collections3", "idc3"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Collections4", "idc4"); //$NON-NLS-1$ //$NON-NLS-2$
			keyTitle = "title"; //$NON-NLS-1$
			keyId = "collectionID"; //$NON-NLS-1$
		} else if (command.equals("getAuthors")) { //$NON-NLS-1$
			values.put("Authors1", "ida1"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Authors2", "ida2"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Authors3", "ida3"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Authors4", "ida4"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Authors5", "ida5"); //$NON-NLS-1$ //$NON-NLS-2$
			keyTitle = "name"; //$NON-NLS-1$
			keyId = "authorID"; //$NON-NLS-1$
		} else if (command.equals("getPublishers")) { //$NON-NLS-1$
			values.put("Publisher1", "idp1"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Publisher2", "idp2"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("Publisher3", "idp3"); //$NON-NLS-1$ //$NON-NLS-2$
			keyTitle = "name"; //$NON-NLS-1$
			keyId = "publisherID"; //$NON-NLS-1$
		}
		// Example: getPublishers gives three objects such as
		// {"name":"Publisher1","publisherID":"idp1"}.
		return HttpEntityHelper.buildEntityFromJSON(_gson
				.toJson(buildResponseForGetPattern(keyTitle, keyId, values)));
	}

	public List<?> buildResponseForGetPattern(String keyTitle, String keyId,
			Map<String, String> values) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The source is a HashMap, so the array follows its iteration order, not the order of the
		// put calls.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String title = entry.getKey();
			String identifier = entry.getValue();
			Map<String, String> map = new HashMap<String, String>();
			map.put(keyTitle, title);
			map.put(keyId, identifier);
			list.add(map);
		}
		return list;
	}
}
