/*
 * Reads named entries out of one packed file. The first four bytes are skipped, then a 4-byte
 * big-endian length gives the size of the name index. Each index entry is a name length, the UTF-8
 * name and a data offset, and each offset points at a 4-byte length followed by that many bytes.
 * The index is parsed on the first lookup and kept, and a single lazily opened handle is reused.
 * An instance therefore serves one file, with cleanup closing the handle.
 */
package com.qualeto.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterFileUtils {
	private static final Logger logger = LoggerFactory.getLogger(FilterFileUtils.class);
	private List<Map<String, String>> fileMapArray;
	private RandomAccessFile readHandler;
	
	private static final String FILE_NAME_KEY = "fileName";
	private static final String DATA_OFFSET_KEY = "dataOffset";
	private static final int STORE_INTEGER_SIZE = 4;
	
	/**
	 * The handle is opened only once, so the file argument is ignored on later calls.
	 */
	private RandomAccessFile getReadHandler(File file) throws IOException {
		if (readHandler == null) {
			readHandler = new RandomAccessFile(file, "rw");
		}

		return readHandler;
	}

	/**
	 * The next read reopens the handle, while the parsed index is kept.
	 */
	public void cleanup() {
		IOUtils.closeQuietly(readHandler);
		readHandler = null;
	}
    
	public byte[] getDataByName(File file, String name) throws IOException {
		byte[] data = null;

		if (fileMapArray == null) {
			setUpFileMapArray(file);
		}

		for (Map<String, String> fileMap : fileMapArray) {
			String fileName = fileMap.get(FILE_NAME_KEY);
			if (name.equals(fileName)) {
				// get region by offset
				int dataOffset = Integer.valueOf(fileMap.get(DATA_OFFSET_KEY));
				getReadHandler(file).seek(dataOffset);
				byte[] lengthData = new byte[STORE_INTEGER_SIZE];
				getReadHandler(file).read(lengthData);
				int dataLength = toInteger(lengthData);
				data = new byte[dataLength];
				getReadHandler(file).read(data);
				break;
			}
		}

		// null when no entry has this name.
		return data;
	}
	
	public Bitmap getImageByName(File file, String name) {
		Bitmap bm = null;
		try {
			byte[] data = getDataByName(file, name);
			// A missing name gives null data, and the resulting exception is caught here. Callers
			// get null for a missing, unreadable or undecodable entry.
			bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			logger.error("Failed to read " + name + " from filter file!", e);
		}

		return bm;
	}
	
	private void setUpFileMapArray(File file) throws IOException {
		getReadHandler(file).seek(STORE_INTEGER_SIZE);
		byte[] fileNamePartLengthData = new byte[STORE_INTEGER_SIZE];
		getReadHandler(file).read(fileNamePartLengthData);
		int fileNamePartLength = toInteger(fileNamePartLengthData);
		int readCount = 0;
		fileMapArray = new ArrayList<Map<String, String>>();

		while (readCount < fileNamePartLength) {
			byte[] fileNameLengthData = new byte[STORE_INTEGER_SIZE];
			getReadHandler(file).read(fileNameLengthData);
			int fileNameLength = toInteger(fileNameLengthData);
			byte[] fileNameData = new byte[fileNameLength];
			getReadHandler(file).read(fileNameData);
			String fileName = new String(fileNameData, "UTF-8");
			byte[] dataOffsetData = new byte[STORE_INTEGER_SIZE];
			getReadHandler(file).read(dataOffsetData);
			int dataOffset = toInteger(dataOffsetData);
			// Each entry takes its name bytes plus 8 for the two integers, so a 5-byte name
			// advances readCount by 13.
			readCount += fileNameLength + STORE_INTEGER_SIZE*2;
			Map<String, String> map = new HashMap<String, String>();
			map.put(FILE_NAME_KEY, fileName);
			map.put(DATA_OFFSET_KEY, String.valueOf(dataOffset));
			fileMapArray.add(map);
		}
	}
	
	// Big-endian bytes to int
	private static int toInteger(byte[] lengthData) {
		int byteCount = lengthData.length;
		int count = 0;
		for (int i=0; i<byteCount; i++) {
			// The byte i places from the end is shifted left by 8*i, and & 0xFF stops a negative
			// byte from sign-extending. For example, {0,0,1,2} gives 2 + (1<<8) = 258.
			count |= ((lengthData[byteCount - 1 - i] & 0xFF) << i*8);
		}

		return count;
	}
}
