package com.oblelix.filestore;

import java.io.File;
import java.nio.file.Files;

/**
 * Stores each file given as an argument through the shipped filestore.xml, then reads, copies
 * and deletes the copy.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		FileStore fs = FileStore.getInstance();
		for (String path : args) {
			File file = new File(path);
			String id = fs.write(file.getName(), Files.readAllBytes(file.toPath()));
			System.out.println(file.getName() + " -> id " + id);
			System.out.println("  url  " + fs.getDomainURL(id));
			System.out.println("  size " + fs.read(id).length);
			String copy = fs.copy(id, null, null);
			System.out.println("  copy " + copy + ", deleted: " + fs.delete(copy));
		}
	}
}
