/*
 * Stores JSON-serialised objects and text as files keyed by name. They live under the app's
 * external files directory, or its cache directory when that is unavailable, optionally inside a
 * subdirectory and a numbered version folder. Reads turn a missing or unreadable file into an
 * empty JSON array or object, so callers get an empty value rather than an exception. Writes can
 * encrypt through CryptoUtils and hold a file lock while writing. The version and the root
 * directory are resolved on first use and kept, the root in a static field shared by all
 * instances.
 */
package com.qualeto.android.mimi.models.support;

import android.content.Context;
import android.os.Environment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.CryptoUtils;
import com.qualeto.common.api.ApiErrors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.channels.FileLock;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件缓存
 */
public class FileCache {
	
	private static final Logger LOG = LoggerFactory.getLogger(FileCache.class);
	
    /**
     * Converts to and from JSON for every object read and write here.
     */
    private ApiErrors jsonMapper;
    
    private static File cacheRootDir;
    
    private Context context;
    
    private String subDir;
    /**
     * -1 means the version folder has not been resolved yet; getVersion fills it in on first use.
     */
    private int version = -1;
    
    public void setSubDir(String subDir) {
        this.subDir = subDir;
    }
    
    public void setVersion(int version) {
    	this.version = version;
    }
    
    public int getVersion() {
    	// Scans the internal directory: an empty or missing one gives 2, otherwise the largest
    	// numeric subfolder name, at least 1. Example: subfolders "2", "5" and "tmp" give 5, and a
    	// directory holding only files gives 1.
    	if (version != -1) {
    		return version;
    	}
    	
    	version = 1;
    	File[] children = getDir(true).listFiles();
    	if (children != null && children.length != 0) {
	    	for (File f : children) {
	    		if (!f.isDirectory()) continue;
	    		String dirName = org.apache.commons.io.FilenameUtils.getName(f.getPath());
	    		try {
		    		int i = Integer.parseInt(dirName);
		    		version = Math.max(version, i);
	    		} catch (NumberFormatException ex) {}
	    	}
    	} else {
    		version = 2;
    	}
    	return version;
    }
    
    public FileCache() {
    	this.context = MainApplication.getInstance();
        this.jsonMapper = AppModels.getInstance().getJsonMapper();
    }
    
    /**
     * readAs and readFromCache both read the internal, unencrypted file for the key.
     */
    public <V> V readAs(String key, Class<V> valClass) {
    	return read(key, ApiErrors.toTypeReference(valClass));
    }
    
    public <V> V read(String key, TypeReference<V> valType) {
    	return readInternal(key, valType, true, false);
    }
    
    public <V> V readFromCache(String key, Class<V> valClass) {
    	return readInternal(key, ApiErrors.toTypeReference(valClass), true, false);
    }
    
    private <V> V readInternal(String key, TypeReference<V> valType, boolean internal, boolean encrypted) {
        V result = null;
        
        try {
        	String content = readText(key, internal);
            if (encrypted) {
            	content = CryptoUtils.decrypt(content);
            }
            // Any IOException from reading, such as the file not existing, lands in the fallback
            // below.
            result = jsonMapper.fromJson(content, valType);
        } catch (IOException ex) {
            LOG.warn(ex.getMessage());
           
            // Falls back to an empty array or object built for the target type, so callers get an
            // empty value instead of null.
            result = jsonMapper.fromJson(emptyValue(valType.getType()), valType);
        } catch (OutOfMemoryError ex) {
            // On running out of memory, the error is logged with the key and the file size, and
            // the same empty fallback is returned.
            System.gc(); 
            
            File file = getCacheFile(key, internal);
            com.crashlytics.android.Crashlytics.logException(new Exception("OutOfMemoryError:" + key + (file == null ? "" : file.length()), ex));
            
            result = jsonMapper.fromJson(emptyValue(valType.getType()), valType);
        }
        return result;
    }
    
    public String readText(String key, boolean internal) throws IOException {
    	return org.apache.commons.io.FileUtils.readFileToString(getCacheFile(key, internal), "UTF-8");
    }
    
    public File writeObject(String key, Object value) {
        // A null value writes nothing and returns null.
        if (value == null) return null;
        String content = jsonMapper.toJson(value);
        return writeText(key, content, true, false);
    }
    
    public File writeObjectChecked(String key, Object value) {
    	if (value == null) return null;
    	String content = jsonMapper.toJson(value);
        return writeText(key, content, true, false);
    }
    
    public File writeText(String key, String content, boolean internal, boolean encrypted) {
        File file = null;
        // Empty or null content writes nothing and returns null. An OutOfMemoryError is logged and
        // also yields null.
        if (!org.apache.commons.lang.StringUtils.isEmpty(content)) {
            try {
            	String text = content;
            	if (encrypted) {
            		text = CryptoUtils.encrypt(content);
            	}
            	
                byte[] bytes = text.getBytes("UTF-8");
                file = writeBytes(bytes, getCacheFile(key, internal));
            } catch (UnsupportedEncodingException ex) {
                throw FileCache.<RuntimeException>sneakyThrow(ex);
            } catch (OutOfMemoryError ex) {
                System.gc();
                com.crashlytics.android.Crashlytics.logException(new Exception("OutOfMemoryError:" + key + content.length(), ex));
            }
        }
        return file;
    }
    
    public File writeBytes(byte[] buffer, File file) {
    	FileOutputStream fos = null;
    	try {
    		try {
    			// openOutputStream creates missing parent folders. If it fails, one retry is made
    			// only when the parent folder already exists; otherwise the error propagates.
    			fos = org.apache.commons.io.FileUtils.openOutputStream(file);
    		} catch (IOException ex) {
    			File parent = file.getParentFile();
    			if (parent == null || !parent.exists())
    				throw ex;
    			fos = org.apache.commons.io.FileUtils.openOutputStream(file); 
    		}
    		FileLock lock = null;
			try {
				// An exclusive lock on the file channel is held for the write and flush. The lock
				// is released and the stream closed even when writing fails.
				lock = fos.getChannel().lock();
	    		fos.write(buffer);
	    		fos.flush();
			} finally {
				if (lock != null) lock.release();
				fos.close();
			}
    	} catch (IOException ex) {
    		// Rethrown unchecked, so callers see the IOException without declaring it.
    		throw FileCache.<RuntimeException>sneakyThrow(ex);
    	}
    	return file;
    }
    
    public boolean exists(String key) {
    	return existsInCache(key, true);
    }
    
    private boolean existsInCache(String key, boolean internal) {
        return getCacheFile(key, internal).exists();
    }
    
    public File getCacheFile(String key, boolean internal) {
        File root = getDir(internal);
        File dir = root;
        // Version 1 keeps files directly in the directory; any other version uses a folder named
        // by the number, so version 2 with key "user" gives <dir>/2/user. getVersion always scans
        // the internal directory, so the same number applies to both roots.
        if (getVersion() != 1) {
        	dir = new File(root, String.valueOf(getVersion()));
        }
        return new File(dir, key);
    }
    
    public File getDir(boolean internal) {
        return getSubDir(internal, subDir);
    }
    
    public File getSubDir(boolean internal, String subDir) {
        File root = getCacheRoot(context);
        // The subdirectory applies only to internal paths; external ones use the bare cache root.
        if (internal && subDir != null) {
            root = new File(root, subDir);
        }
        return root;
    }
    
    public long lastModified(String key, boolean internal) {
    	File file = getCacheFile(key, internal);
    	// A missing file reports 0.
    	return file.exists() ? file.lastModified() : 0;
    }
    
    public static boolean isStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /** 应用数据根目录 **/
    public static File getCacheRoot(Context context) {
        // Resolved once and kept for the process. getExternalFilesDir is retried up to three times
        // on a NullPointerException, and the third one is rethrown. A null result falls back to
        // the internal cache directory.
        if (null != cacheRootDir) return cacheRootDir;

        boolean isOk = false;
        int tryCount = 0;

        while (!isOk && tryCount < 3) {
            try {
                cacheRootDir = context.getExternalFilesDir(null);
                isOk = true;
            } catch (NullPointerException e) {
                tryCount++;
                FileCache.LOG.warn("tryCount: " + tryCount + ", current context: " + context);
                if (tryCount >= 3) {
                    throw e;
                }
            }
        }

        if (null == cacheRootDir) {
        	LOG.warn("External storage has not currently been mounted.");
            cacheRootDir = context.getCacheDir();
        }

        return cacheRootDir;
    }
    
    public static boolean isInCacheRoot(Context context, String path) {
        // This is a substring match, so the root path may appear anywhere in path.
        return path.contains(getCacheRoot(context).getPath());
    }
    
    public static File getTmpFile(Context context, String fileName) {
        return new File(getCacheRoot(context), "tmp/" + fileName);
    }
    
    public static File getAppDir() {
    	File dir = new File(Environment.getExternalStorageDirectory(), "mimi");
    	// If the folder can't be made, the storage root itself is returned.
    	if (!dir.exists() && !dir.mkdirs()) {
    		FileCache.LOG.warn("failed to create 'mimi' directory, return sdcard root directory");
    		dir = Environment.getExternalStorageDirectory();
    	}
    	return dir;
    }
    
    public static File getFile(Context context, String fileName) {
    	// Without mounted external storage, the file goes under the cache root's tmp folder
    	// instead.
    	if (isStorageMounted()) {
    		return new File(getAppDir(), fileName);
    	} else {
    		return getTmpFile(context, fileName);
    	}
    }
    
    public static String hashedPath(String dirPath, String url) {
        // The file name is the string hash of url, which may be negative, such as "-1234".
        return dirPath + "/" + url.hashCode();
    }

    public static File getKeyedFile(String url) {
        return com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(url, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache());
    }

    public static File createFile(String filePath) throws IOException {
        final File file = new File(filePath);
        file.createNewFile();
        return file;
    }

    public static File createDir(String dirPath) {
        final File f = new File(dirPath);
        f.mkdir();
        return f;
    }

    public static boolean fileExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * 保存流
     */
    public static File saveStream(String path, String fileName, InputStream in) {
        OutputStream bo = null;
        File file = null;

        try {
            createDir(path);
            // path and fileName are concatenated directly, so path must end with a separator. The
            // input stream is left open for the caller.
            file = createFile(path + fileName);
            bo = new FileOutputStream(file);
            byte[] buffer = new byte[50 * 1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                bo.write(buffer, 0, length);
            }

        } catch (Exception e) {
            LOG.warn(e.toString(), e);
            org.apache.commons.io.IOUtils.closeQuietly(bo);
            org.apache.commons.io.FileUtils.deleteQuietly(file);
            file = null;
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(bo);
        }
        return file;
    }

    /** 改名 **/
    public static void rename(String oldPath, String newPath) {
        File mFile = new File(oldPath);
        File newFile = new File(newPath);
        mFile.renameTo(newFile);
    }
    
    private String emptyValue(Type type) {
        // Parameterised types other than Map, such as List<Foo>, get "[]"; Map types and plain
        // classes get "{}".
        if (type instanceof ParameterizedType && !Map.class.isAssignableFrom((Class<?>)((ParameterizedType) type).getRawType())) {
            return "[]";
        }
        return "{}";
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can place it after throw and end the
        // branch.
        throw (T) thrown;
    }
}
