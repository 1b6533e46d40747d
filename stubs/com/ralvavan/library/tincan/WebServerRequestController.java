// Stand-in for the maker's quiz request controller: only its class name is handed to the reader.
package com.ralvavan.library.tincan;

public class WebServerRequestController {
}
