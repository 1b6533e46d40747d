package com.ralvavan.dp.mykiosk.webserver;

import java.io.File;

public class WSFileUtils {
	/**
	 * Supprime le contenu d'un répertoire
	 *
	 * @param path String
	 * @return boolean
	 */
	public static boolean deleteDirectoryContent(String path) {
		// Empties the directory recursively but keeps the directory itself. A path that is not a
		// directory returns true.
		File directory = new File(path);
		boolean success = true;
		if (directory.isDirectory()) {
			for (File child : directory.listFiles()) {
				if(child.isDirectory()) {
					// '&' rather than '&&', so every remaining child is still tried after a
					// failure; any failure makes the result false.
					success = success & deleteDirectoryContent(child.getAbsolutePath());
				}

				success = success & child.delete();
			}
		}
		return success;
	}

	/**
	 * Supprime un répertoire et son contenu
	 *
	 * @param path String
	 * @return boolean
	 */
	public static boolean deleteDirectory(String path) {
		boolean success = deleteDirectoryContent(path);

		// The directory itself is deleted only when all of its content was.
		if (success) {
			File directory = new File(path);
			if (directory.exists()) {
				success = directory.delete();
			}
		}

		return success;
	}
	
}
