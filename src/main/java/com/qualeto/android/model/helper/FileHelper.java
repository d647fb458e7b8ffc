/*
 * Persists objects as UTF-8 JSON files under an app storage directory, and reads them back through
 * JacksonMapper. Private files can go in a configurable subfolder. When a file can't be read, the
 * read paths parse an empty JSON object or array chosen from the target type instead. Writes go
 * either through AtomicFile (safeWrite*) or through a locked FileOutputStream (write*). Every path
 * resolves through getCacheFile, which depends on a base directory resolved once and kept in a
 * static field, and on privateCachePath, so set that path before the private calls that should use
 * it. Static helpers cover external storage, image-cache lookup, URL download and renaming.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FileHelper {
	private static final Logger logger = LoggerFactory.getLogger(FileHelper.class);
	/**
	 * Chunk size for the stream copy in the static writeToExternalStorage: 50 * 1024 = 51200 bytes
	 * per read.
	 */
	private static final int FILE_SIZE = 50 * 1024;		//50k

	private Context context;

	private JacksonMapper jacksonMapper;

	/**
	 * Shared by all instances and static callers; once set, later calls ignore the Context they
	 * are given.
	 */
	private static File base;
	private static final int GET_BASE_TOTAL_TRY_COUNT = 3;
	/**
	 * When null, private and public names resolve to the same file.
	 */
	private String privateCachePath;

	@Inject
	public FileHelper(Context context, JacksonMapper jacksonMapper) {
		this.context = context;
		this.jacksonMapper = jacksonMapper;
	}

	public void setPrivateCachePath(String privateCachePath) {
		this.privateCachePath = privateCachePath;
	}

	/**
	 * Reads into a JsonNode first so the mapper can unwrap the value under rootName; a missing
	 * file becomes an empty object or array before unwrapping.
	 */
	public <V> V readPrivate(String name, TypeReference<V> valueTypeRef, String rootName) throws JacksonMapper.JacksonException {
		return jacksonMapper.fromJson(read(name, valueTypeRef.getType(), true), valueTypeRef, rootName);
	}
	
	public <V> V readPublic(String name, TypeReference<V> valueTypeRef, String rootName) throws JacksonMapper.JacksonException {
		return jacksonMapper.fromJson(read(name, valueTypeRef.getType(), false), valueTypeRef, rootName);
	}
	
	public <V> V readPrivate(String name, Class<V> valueClass) throws JacksonMapper.JacksonException {
		return read(name, valueClass, true);
	}
	
	public <V> V readPublic(String name, Class<V> valueClass) throws JacksonMapper.JacksonException {
		return read(name, valueClass, false);
	}
	
	public <V> V readPrivate(String name, TypeReference<V> valueTypeRef) throws JacksonMapper.JacksonException {
		return read(name, valueTypeRef, true);
	}

	public <V> V readPublic(String name, TypeReference<V> valueTypeRef) throws JacksonMapper.JacksonException {
		return read(name, valueTypeRef, false);
	}
	
	/**
	 * A plain Class is never a ParameterizedType, so the fallback here is always "{}". Unlike the
	 * TypeReference variant, a blank file is passed to the parser unchanged.
	 */
	private <V> V read(String name, Class<V> valueClass, boolean isPrivate) throws JacksonMapper.JacksonException {
        String jsonString = null;
		try {
            jsonString = readAsString(name, isPrivate);
		} catch (IOException e) {
			logger.debug(e.getMessage());
            jsonString = getDefaultJson(valueClass);
		}
		
		return jacksonMapper.fromJson(jsonString, valueClass);
	}
	
	private <V> V read(String fileName, TypeReference<V> valueTypeRef, boolean isPrivate) throws JacksonMapper.JacksonException {
		String jsonString = null;
		try {
			jsonString = readAsString(fileName, isPrivate);
		} catch (IOException e) {
			logger.debug(e.getMessage());
			jsonString = getDefaultJson(valueTypeRef.getType());
		}

		// An existing but empty or whitespace-only file gets the same default as a missing one, so
		// it never reaches the parser.
		if (StringUtils.isBlank(jsonString)) {
			jsonString = getDefaultJson(valueTypeRef.getType());
		}

		return jacksonMapper.fromJson(jsonString, valueTypeRef);
	}
	
	private JsonNode read(String fileName, Type type, boolean isPrivate) throws JacksonMapper.JacksonException {
		String jsonString = null;
		try {
			jsonString = readAsString(fileName, isPrivate);
		} catch (IOException e) {
			logger.debug(e.getMessage());
			jsonString = getDefaultJson(type);
		}

		return jacksonMapper.createNode(jsonString);
	}

	public String readAsString(String fileName, boolean isPrivate) throws IOException{
		return FileUtils.readFileToString(getCacheFile(fileName, isPrivate), "UTF-8");
	}

	/**
	 * Examples: List<String> has raw type List, not a Map, so it gives "[]"; Map<String,Integer>
	 * gives "{}"; any non-generic class gives "{}".
	 */
	private String getDefaultJson(Type type) {
		String dataJson = "{}";
		if (type instanceof ParameterizedType) {    // collectionType
			if (!Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
				dataJson = "[]";
			}
		}
		return dataJson;
	}

	/**
	 * Uses the external root only when media is mounted and the file exists there. Otherwise it
	 * reads the same name from public app storage, which throws IOException if that file is
	 * missing too.
	 */
	public String readFromExternalStorage(String fileName) throws IOException {
		String data;

		File file = new File(Environment.getExternalStorageDirectory(), fileName);

		if (isExtStorageAvailable() && file.exists()) {
			data = FileUtils.readFileToString(file, "UTF-8");
		} else {
			logger.warn("Pull back to read " + fileName + " from application storage.");
			data = readAsString(fileName, false);
		}
		return data;
	}

	/**
	 * The fallback resolves to the String overload of write, so empty data writes nothing there.
	 */
	public void writeToExternalStorage(String data, String fileName) throws IOException {
		if (isExtStorageAvailable()) {
			FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), fileName), data, "UTF-8");
		} else {
			logger.warn("Pull back to save " + fileName + " into application storage.");
			write(fileName, data, false);
		}
	}

	public static boolean isExtStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A null object returns false without touching disk; the same holds for safeWritePublic.
	 */
	public boolean safeWritePrivate(String fileName, Object o) throws IOException {
		return o == null ? false : safeWrite(fileName, jacksonMapper.toJson(o), true);
	}

	public boolean safeWritePublic(String fileName, Object o) throws IOException {
		return o == null ? false : safeWrite(fileName, jacksonMapper.toJson(o), false);
	}

    /**
     * Only the pre-checks throw: an existing directory, an unwritable file, or parents that can't
     * be created. An IOException during the write itself is caught, failWrite rolls AtomicFile
     * back to the previous content, and the method returns false. Empty text also returns false.
     */
    private boolean safeWrite(String fileName, String text, boolean isPrivate) throws IOException {
        boolean result = false;
        if (!StringUtils.isEmpty(text)) {
            File file = getCacheFile(fileName, isPrivate);
            if (file.exists()) {
                if (file.isDirectory()) {
                    throw new IOException("File '" + file + "' exists but is a directory");
                }
                if (!file.canWrite()) {
                    throw new IOException("File '" + file + "' cannot be written to");
                }
            } else {
                File parent = file.getParentFile();
                if (parent != null) {
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new IOException("File '" + file + "' could not be created");
                        }
                    }
                }
            }

            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream out = null;
            try {
                out = atomicFile.startWrite();
                IOUtils.write(text, out, "UTF-8");
                atomicFile.finishWrite(out);
                result = true;
            } catch (IOException e) {
                atomicFile.failWrite(out);
            }
        }
        return result;
    }

	public File writePrivate(String fileName, Object o) throws IOException {
		return write(fileName, o, true);
	}

	public File writePublic(String fileName, Object o) throws IOException {
		return write(fileName, o, false);
	}

	/**
	 * A null object yields null and no file.
	 */
	private File write(String fileName, Object o, boolean isPrivate) throws IOException {
		return o == null ? null : write(fileName, jacksonMapper.toJson(o), isPrivate);
	}

	/**
	 * Empty text yields null without opening the file; otherwise the text is encoded as UTF-8 and
	 * the file is overwritten.
	 */
	private File write(String fileName, String text, boolean isPrivate) throws IOException {
		return StringUtils.isEmpty(text) ? null : write(text.getBytes("UTF-8"), getCacheFile(fileName, isPrivate));
	}

	/**
	 * openOutputStream creates missing parent directories. If opening fails, it retries once, but
	 * only when the parent directory exists; otherwise it rethrows the original exception. Returns
	 * the same File it was given.
	 */
	public File write(byte[] data, File file) throws IOException {
		FileOutputStream out;
		try {
			out = org.apache.commons.io.FileUtils.openOutputStream(file);
		} catch (IOException e) {
			File dir = file.getParentFile();
			// retry once if the parent folder exists
			if ((dir != null) && dir.exists()) {
				out = org.apache.commons.io.FileUtils.openOutputStream(file);
			} else {
				throw e;
			}
		}

		FileLock lock = null;
		try {
			// lock() blocks until an exclusive lock on the whole file is granted, so writers that
			// also lock are serialized. The finally block releases the lock before closing the
			// stream.
			lock = out.getChannel().lock();
			out.write(data);
		} finally {
			if (lock != null) {
				lock.release();
			}
			out.close();
		}
		return file;
	}

	public boolean deletePrivate(String name) {
		return delete(name, true);
	}

	public boolean deletePublic(String name) {
		return delete(name, false);
	}

	private boolean delete(String name, boolean isPrivate) {
		// deleteQuietly returns false instead of throwing when the file is missing or can't be
		// deleted.
		return FileUtils.deleteQuietly(getCacheFile(name, isPrivate));
	}

	public boolean exists(String name, boolean isPrivate) {
		return getCacheFile(name, isPrivate).exists();
	}

	/**
	 * Example: with base /x/files and privateCachePath "u1", name "a.json" gives
	 * /x/files/u1/a.json when private and /x/files/a.json when public.
	 */
	private File getCacheFile(String name, boolean isPrivate) {
		File cacheFile = getStorageDirectory(context);

		if (isPrivate && privateCachePath != null) {
			cacheFile = new File(cacheFile, privateCachePath);
		}

		return new File(cacheFile, name);
	}
	
	public long getFileLastModifiedTime(String name, boolean isPrivate){
		File file=getCacheFile(name, isPrivate);
		// A missing file reports 0, the same value as a timestamp at the epoch.
		return file.exists()?file.lastModified():0;
	}

    /**
     * Calls getExternalFilesDir up to three times, retrying only on NullPointerException; the
     * third such exception is rethrown. A null result means no external files directory is
     * available, so getCacheDir is used. Either result is cached in base.
     */
    public static File getStorageDirectory(Context context) {
        if (base != null) {
            return base;
        }
        boolean flag = false;
        int tryCount = 0;
        while (!flag && tryCount < GET_BASE_TOTAL_TRY_COUNT) {
            try {
                base = context.getExternalFilesDir(null);
                flag = true;
            } catch (NullPointerException e) {
                // retry a limited number of times, then give up
                tryCount++;
                logger.debug("tryCount: " + tryCount + ", current context: " + context);
                if (tryCount >= GET_BASE_TOTAL_TRY_COUNT) {
                    throw e;
                }
            }
        }
        // fall back to the internal cache directory when no external files directory is available
        if (base == null) {
            logger.debug("External storage havs not currently been mounted.");
            base = context.getCacheDir();
        }
        return base;
    }

	public static File getTempFile(final Context context, final String fileName) {
		// Parent "tmp" directory is not created here.
		return new File(getStorageDirectory(context), "tmp/" + fileName);
	}

	/**
	 * If the subdirectory can't be created, the external storage root itself is returned.
	 */
	public static File getOutputMediaDirectory() {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory(), "mimi");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) { // create the directory if it does not exist
				logger.debug("failed to create 'mimi' directory, return sdcard root directory");
				mediaStorageDir = Environment.getExternalStorageDirectory();
			}
		}
		return mediaStorageDir;
	}
	
	public static File createImageFile(final Context context, final String fileName) {
		// Chooses the external media directory when mounted, else a tmp file in app storage;
		// neither file is created.
		return isExtStorageAvailable() ? new File(getOutputMediaDirectory(), fileName) : getTempFile(context, fileName);
	}

	public static String filePath(String folder, String urlString) {
		// Example: "a".hashCode() is 97, so folder "f" gives "f/97". Negative hashes produce a
		// leading "-".
		return folder + "/" + urlString.hashCode();        
	}

	public static File getImageCacheFile(String key) {
		return DiskCacheUtils.findInCache(key, ImageLoader.getInstance().getDiskCache());
	}

	/**
	 * Timeouts are set before getInputStream, which opens the connection. closeQuietly on the
	 * already-closed output does nothing.
	 */
	public static void copyToFile(final URLConnection urlc,
			final File destination, final int connectionTimeout,
			final int readTimeout) throws IOException {
		urlc.setConnectTimeout(connectionTimeout);
		urlc.setReadTimeout(readTimeout);
		final InputStream input = urlc.getInputStream();
		try {
			final FileOutputStream output = org.apache.commons.io.FileUtils
					.openOutputStream(destination);
			try {
				IOUtils.copy(input, output);
				output.close(); // don't swallow close Exception if copy
				// completes normally
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	// 在SD卡上创建文件
	public static File createSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		// The boolean result is ignored; an existing file is returned as-is.
		file.createNewFile();
		return file;
	}

	// 在SD卡上创建目录
	public static File createSDDir(String dirName) {
		File dir = new File(dirName);
		// mkdir creates only the last path segment, and its failure is ignored.
		dir.mkdir();
		return dir;
	}

	// 判断文件是否存在
	public static boolean isFileExist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	// 将一个InputStream里面的数据写入到SD卡中
	public static File writeToExternalStorage(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDDir(path);
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte [] buffer = new byte[FILE_SIZE];
			int temp;
			// Stops when read returns -1 at end of stream, and also on a 0-byte read.
			while ((temp = input.read(buffer)) > 0) {
				output.write(buffer, 0, temp);
			}
		} catch (Exception e) {
			logger.warn(e.toString(), e);
			IOUtils.closeQuietly(output);
			FileUtils.deleteQuietly(file);
			file = null;
		} finally {
			IOUtils.closeQuietly(output);
		}
		return file;
	}

    public static void rename(String fromPath, String toPath) {
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);
        // A failed rename is silent because renameTo's result is ignored.
        fromFile.renameTo(toFile);
    }
}
