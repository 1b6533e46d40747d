package com.ralvavan.dp.mykiosk.webserver;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.mykiosk.webserver.request.PatternCommandHandler;
import com.ralvavan.dp.mykiosk.webserver.request.RequestPageHandler;
import com.ralvavan.dp.mykiosk.webserver.request.listener.FileUploadListener;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Accepts connections on a port starting at 8080 and hands each socket to its own
 * RequestHandlerThread. The listener hears of start and stop.
 */
public class WebServerThread extends Thread {

	private static final String SERVER_NAME = "MyKiosk WebServer"; //$NON-NLS-1$
	private static final String GENERIC_PATTERN = "/pattern*"; //$NON-NLS-1$
	private static final String ALL_PATTERN = "*"; //$NON-NLS-1$
	/**
	 * The address the server listens on. Null, the default, listens on every interface, as a
	 * device must; a host can set 127.0.0.1 to keep the server on its own machine.
	 */
	public static InetAddress BIND_ADDRESS = null;
	private boolean _isRunning = false;

	private Context _context = null;
	private int _serverPort = 0;
	private int _nbrTestedPort;

	private BasicHttpProcessor _httpProcessor = null;
	private List<RequestHandlerThread> _requestHandlerThreads;
	private FileUploadListener _fileUploadListener;
	private OnWebServerThreadListener _onWebServerThreadListener;
	private ServerSocket _serverSocket;
	private WSDownloadNotifications _downloadNotifications = null;
	private String _webserverDataPath;

	public WebServerThread(Context context, WSHTTPService wsHTTPService, WSDownloadNotifications downloadNotifications, String webserverDataPath) {
		super(SERVER_NAME);
		this._context = context;
		this._downloadNotifications = downloadNotifications;
		this._webserverDataPath = webserverDataPath;
		this._serverPort = WSConstants.DEFAULT_SERVER_PORT;
		this._nbrTestedPort = 0;
		this._httpProcessor = new BasicHttpProcessor();
		
		// Set up the HTTP protocol processor
		_httpProcessor.addInterceptor(new ResponseDate());
		_httpProcessor.addInterceptor(new ResponseServer());
		_httpProcessor.addInterceptor(new ResponseContent());
		_httpProcessor.addInterceptor(new ResponseConnControl());

		_requestHandlerThreads = new ArrayList<RequestHandlerThread>();
	}

	@Override
	public void run() {
		super.run();
		boolean isInError = false;
		Exception exception = null;
		// On a bind failure, retry on the next port (at most 3 times)
		do{
			try {
				_serverSocket = new ServerSocket(_serverPort, 0, BIND_ADDRESS);
				_serverSocket.setReuseAddress(true);
				performWebServerThreadStarted();
				// _isRunning must already be true, so start through startThread(). A plain start()
				// binds, skips the loop and closes at once.
				while (_isRunning) {
					try {
						// stopThread() closes the socket, which makes accept() throw
						// SocketException. It is ignored so the loop re-reads _isRunning and ends.
						Socket newSocket  = _serverSocket.accept();
						RequestHandlerThread task = new RequestHandlerThread(newSocket); 
						task.start();
					} catch (SocketException e) {
					}catch (IOException e) {
						// Any accept IOException, even one the loop continues past, makes the
						// final stop report a failure.
						exception = e;
					}

				}
				_serverSocket.close();
				// A clean stop leaves the retry loop without trying another port.
				break;
			}catch (BindException e) {
				isInError = true;
				// Only the last of the three bind failures sets exception, so a server that found
				// no free port is reported as a failed stop.
				_nbrTestedPort++;
				_serverPort++;
				if (_nbrTestedPort >= 3)
					exception = e;
			}catch (Exception e) {
				// Any other error ends the loop with no retry.
				exception =e;
				isInError = false;
			}
			
		}while(isInError && _nbrTestedPort < 3);
		_isRunning = false;
		if (exception != null)
		{
			performWebServerThreadStopped(false, exception);
		}
		else
		{
			performWebServerThreadStopped(true, null);
		}
	}

	public synchronized void startThread() {
		// Set before start() so run() sees the loop condition true.
		this._isRunning = true;
		super.start();
	}

	public synchronized void stopThread() {
		if (_isRunning){
			_isRunning = false;
			if(_serverSocket!=null){
				try {
					_serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Handler threads add and remove themselves from this list from other threads, so it
			// is locked while iterating.
			synchronized (_requestHandlerThreads) {
				for (RequestHandlerThread thread : _requestHandlerThreads) {
					thread.stopThread();
				}
			}
		}
	}

	public synchronized boolean isRunning() {
		return _isRunning;
	}

	public int getPort() {
		return _serverPort;
	}

	/**
	 * Setters
	 */

	public void setFileUploadListener(FileUploadListener fileUploadListener)
	{
		_fileUploadListener = fileUploadListener;
	}
	
	public void setOnWebServerThreadListener(
			OnWebServerThreadListener onWebServerThreadListener) {
		this._onWebServerThreadListener = onWebServerThreadListener;
	}

	/**
	 * Listener on WebServerThread actions
	 */
	public static interface OnWebServerThreadListener
	{
		void onWebServerThreadStarted();

		void onWebServerThreadStopped(boolean isSuccess, Exception e);
	}

	public void performWebServerThreadStarted()
	{
		if(_onWebServerThreadListener != null) _onWebServerThreadListener.onWebServerThreadStarted();
	}

	public void performWebServerThreadStopped(boolean isSuccess, Exception e)
	{
		if(_onWebServerThreadListener != null) _onWebServerThreadListener.onWebServerThreadStopped(isSuccess, e);
	}

	/**
	 * Inner Class
	 */

	public class RequestHandlerThread extends Thread{

		private DefaultHttpServerConnection _serverConnection;
		private Socket _socket;

		public RequestHandlerThread(Socket socket) {
			_socket = socket;
			synchronized (_requestHandlerThreads) {
				_requestHandlerThreads.add(this);
			}
		}

		@Override
		public void run() {
			// Set up handlers
			RequestPageHandler requestPageHandler = new RequestPageHandler(_context, _downloadNotifications, _webserverDataPath);
			requestPageHandler.setOnUploadingFileListener(_fileUploadListener);
			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
			registry.register(ALL_PATTERN, requestPageHandler);
			// Both patterns are registered; the registry picks the more specific "/pattern*" for
			// "/pattern?..." URIs and "*" for the rest.
			registry.register(GENERIC_PATTERN, new PatternCommandHandler(_context));
			// Each connection has its own HttpService and context, so concurrent requests keep their
			// own registry and attributes. Only the protocol processor is shared.
			HttpService httpService = new HttpService(_httpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
			httpService.setHandlerResolver(registry);

			 //Service connection
			try {
				_serverConnection = new DefaultHttpServerConnection();
				_serverConnection.bind(_socket, new BasicHttpParams());
				// Only one request is handled per connection, then the connection is shut down.
				httpService.handleRequest( _serverConnection, new BasicHttpContext() );
				_serverConnection.shutdown();
			}catch (SocketException e) {
			}
			catch (IOException e) {
				Log.e("WebServerThread", "Problem with socket " +e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (HttpException e) {
				Log.e("WebServerThread", "Problem with HTTP server " +e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// A failed request skipped the shutdown above, so its socket is closed here too.
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after the caught exceptions too, so finished threads leave the list.
			synchronized (_requestHandlerThreads) {
				_requestHandlerThreads.remove(this);
			}
		}

		public synchronized void stopThread() {
			//request in progress; the socket is closed, as the connection may not exist yet
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
