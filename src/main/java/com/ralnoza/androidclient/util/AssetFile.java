/*
 * Resolves a relative path to either a file under document storage or a bundled asset, preferring
 * storage, and reads or writes its content as a chain of chunk files: the base name, then name.#1,
 * name.#2 and so on, each of at most MAX_FILE_SIZE bytes. Metadata (last modified, expire offset,
 * file name, mime type, custom attribute) lives in a name.#p text file beside the content, loaded
 * lazily by retrieveFileProperties and rewritten by saveFileProperties after each setter. realPath
 * is where reads come from and may carry the "/assets/" prefix, while savePath is where writes,
 * metadata and deletion go. getOutputStream points realPath at savePath, so written content is
 * read back from storage afterwards.
 */
package com.ralnoza.androidclient.util;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 支持File、AssetFile、缓存的统一文件管理
 * 在File文件基础上增加lastModified、lastAccess、expire属性
 *
 */
public class AssetFile {
	
	/**
	 * Read location: a storage path, or "/assets/" plus the asset-relative path when the file
	 * exists only in assets; renameTo also sets it on the target.
	 */
	public String realPath;
	
	private Resources resources;
	
	/**
	 * Storage location used for writes, metadata and deletion; stays null when the second
	 * constructor gets a null documentPath.
	 */
	private String savePath;
	
	/**
	 * Chunk size in bytes; FileOutputStream moves to the next .#n file once the current one holds
	 * this many.
	 */
	private final int MAX_FILE_SIZE = 1000000; //文件分块大小(1M)
	
	private String fileName = null; //文件名,保存在".#p"属性文件中
	private String mimeType = null; //mine类型
	/**
	 * Long.MIN_VALUE marks a value not yet loaded; once this and expire both hold other values,
	 * retrieveFileProperties no longer reads the metadata file.
	 */
	private long lastModified = Long.MIN_VALUE; //服务器文件最后修改时间,单位为毫秒
	private long expire = Long.MIN_VALUE; //文件过期时间,相对于lastModified的毫秒数
	private String customAttribute;
	
	/**
	 * 根据完整路径构造
	 * @param fullPath
	 */
	public AssetFile(String fullPath) {
		// Both paths are the given path and resources stays null, so such an instance cannot
		// resolve into assets.
		savePath = fullPath;
		realPath = fullPath;
	}

	/**
	 * 构造函数
	 * @param path 相对于assets或documentPath的路径
	 * @param resources
	 * @param documentPath
	 */
	public AssetFile(String path, Resources resources, String documentPath) {
		this.resources = resources;
		//转为相对路径
		if(path.startsWith("/")) {
			// The leading slash is dropped so the path works both after documentPath and as an
			// asset name.
			path = path.substring(1);
		}
		//以存储空间为优先对象
		if(documentPath!=null) {
			if(!documentPath.endsWith("/")) {
				documentPath += "/";
			}
			savePath = documentPath + path;
			// A storage copy, when present, shadows the asset with the same path.
			if(new File(savePath).exists()) {
				realPath = savePath;
				return;
			}
		}
		//其次查找assets
		try {
			// Opening and closing the asset only tests that it exists; any exception means it is
			// absent.
			resources.getAssets().open(path).close();
			realPath = "/assets/" + path;
		}
		catch (Exception e) {
			// Found nowhere: reads point at the storage path that a later write will create, and
			// realPath stays null when documentPath was null.
			realPath = savePath;
		}
	}
	
	/**
	 * 列出指定文件夹之下的文件,去掉带有".#"的文件
	 * @param path
	 * @param resources
	 * @param documentPath
	 * @return
	 */
	public static List<AssetFile> listFiles(String path, Resources resources, String documentPath) {
		//转为相对路径
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		// Without a trailing slash, children join as path + "/" + name with no double slash.
		if(path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		List<AssetFile> files = new ArrayList<AssetFile>();
		if(documentPath!=null) {
			if(!documentPath.endsWith("/")) {
				documentPath += "/";
			}
			File[] documentFiles = new File(documentPath + path).listFiles();
			// File.listFiles returns null for a missing directory, which is treated as zero
			// entries.
			for(int i = 0; i < (documentFiles==null ? 0 : documentFiles.length); i++) {
				// Names containing ".#" are chunk files (.#1, .#2) or metadata files (.#p), not
				// entries of their own.
				if(documentFiles[i].getName().indexOf(".#")!=-1) {
					continue;
				}
				files.add(new AssetFile(path + "/" + documentFiles[i].getName(), resources, documentPath));
			}
		}
		// Assets are listed only when storage gave no entries, so any listed storage entry hides
		// the whole asset directory.
		if(files.isEmpty()) {
			try {
				String[] assetsFiles = resources.getAssets().list(path);
				for(int i = 0; i < assetsFiles.length; i++) {
					if(assetsFiles[i].indexOf(".#")!=-1) {
						continue;
					}
					files.add(new AssetFile(path + "/" + assetsFiles[i], resources, documentPath));
				}
			}
			catch (Exception e) {
				//resources.getAssets().list失败
			}
		}
		return files;
	}
	
	/**
	 * 判断文件是否存在
	 * @return
	 */
	public boolean exists() {
		// Asset paths count as existing without another check, since the constructor sets them
		// only after opening the asset.
		return realPath!=null && (realPath.startsWith("/assets/") || new File(realPath).exists());
	}
	
	/**
	 * 获取文件名
	 * @return null-未获取到
	 */
	public String getFileName() {
		retrieveFileProperties();
		return fileName;
	}
	
	/**
	 * 获取文件的mine类型
	 * @return null-未获取到
	 */
	public String getMimeType() {
		retrieveFileProperties();
		return mimeType;
	}
	
	/**
	 * 获取文件最后修改时间
	 * @return 毫秒数
	 */
	public long lastModified() {
		retrieveFileProperties();
		return lastModified;
	}
	
	/**
	 * 获取文件最后访问时间
	 * @return 毫秒数
	 */
	public long lastAccess() {
		// Reads the base chunk's modification time, which getInputStream sets to now on each read
		// of a storage file; File.lastModified gives 0 when it is absent.
		return new File(savePath).lastModified();
	}
	
	/**
	 * 获取自定义属性
	 * @return
	 */
	public String getCustomAttribute() {
		retrieveFileProperties();
		return customAttribute;
	}

	/**
	 * 文件是否过期
	 * @return
	 */
	public boolean isExpire() {
		retrieveFileProperties();
		// Example: lastModified 1000 and expire 60000 make the file expire once the clock passes
		// 61000.
		return expire + lastModified < System.currentTimeMillis();
	}
	
	/**
	 * 获取过期时间
	 * @return
	 */
	public long getExpire() {
		retrieveFileProperties();
		return expire;
	}
	
	/**
	 * 设置文件属性
	 * @param lastModified
	 * @param expire
	 * @param fileName
	 * @param mimeType
	 */
	public void setFileProperties(long lastModified, long expire, String fileName, String mimeType) {
		this.lastModified = lastModified;
		this.expire = expire;
		this.fileName = fileName;
		this.mimeType = mimeType;
		saveFileProperties();
	}
	
	public void setLastModified(long lastModified) {
		// Loads stored values first so that saving does not write placeholders over the other
		// fields.
		retrieveFileProperties();
		this.lastModified = lastModified;
		saveFileProperties();
	}
	
	/**
	 * 设置自定义属性
	 * @param customAttribute
	 */
	public void setCustomAttribute(String customAttribute) {
		// Skips the disk write when the value is unchanged; a null value is always written.
		if(customAttribute!=null && customAttribute.equals(this.customAttribute)) {
			return;
		}
		retrieveFileProperties();
		this.customAttribute = customAttribute;
		saveFileProperties();
	}
	
	private synchronized void retrieveFileProperties() {
		// Returns when there is no path, or when lastModified and expire are both already set.
		if(realPath==null || lastModified!=Long.MIN_VALUE && expire!=Long.MIN_VALUE) {
			return;
		}
		BufferedReader reader = null;
		try {
			//读取".#p"文件属性
			if(realPath.startsWith("/assets/")) {
				// For an asset, the metadata file is the asset name plus ".#p".
				reader = new BufferedReader(new InputStreamReader(resources.getAssets().open(realPath.substring("/assets/".length()) + ".#p"), "utf-8"));
			}
			else {
				reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(realPath + ".#p"), "utf-8"));
			}
			// Metadata layout, one value per line: lastModified, expire, file name, mime type,
			// custom attribute; empty lines stand for null.
			lastModified = Long.parseLong(reader.readLine());
			expire = Long.parseLong(reader.readLine());
			fileName = reader.readLine();
			mimeType = reader.readLine();
			customAttribute = reader.readLine();
			if(fileName.equals("")) {
				fileName = null;
			}
			if(mimeType.equals("")) {
				mimeType = null;
			}
			if(customAttribute.equals("")) {
				customAttribute = null;
			}
		}
		catch (FileNotFoundException e) {
			//属性文件不存在
		}
		catch (Error e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(reader!=null) {
				try {
					reader.close();
				}
				catch (Exception e) {
						
				}
			}
		}
	}
	
	/**
	 * 保存文件属性
	 */
	private void saveFileProperties() {
		// Nothing is written for asset-backed files or when there is no storage path.
		if(savePath==null || realPath.startsWith("/assets/")) {
			return;
		}
		BufferedWriter writer = null;
		try {
			//读取未设置的属性
			retrieveFileProperties();
			writer = new BufferedWriter(new OutputStreamWriter(new java.io.FileOutputStream(savePath + ".#p"), "utf-8"));
			writer.write("" + lastModified);
			writer.newLine();
			writer.write("" + expire);
			writer.newLine();
			writer.write(fileName==null ? "" : fileName);
			writer.newLine();
			writer.write(mimeType==null ? "" : mimeType);
			writer.newLine();
			writer.write(customAttribute==null ? "" : customAttribute);
			writer.newLine();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(writer!=null) {
				try {
					writer.close();
				}
				catch (Exception e) {
						
				}
			}
		}
	}
	
	/**
	 * 删除文件
	 */
	public void delete() {
		int fileIndex = 0;
		while(true) {
			// Deletes chunks from the base file upward and stops at the first missing index.
			File file = new File(savePath + (fileIndex==0 ? "" : ".#" + fileIndex));
			if(!file.exists()) {
				break;
			}
			file.delete();
			fileIndex++;
		}
		File fileParamsFile = new File(savePath + ".#p");
		if(fileParamsFile.exists()) {
			fileParamsFile.delete();
		}
    	//删除空的父目录
    	File parentFile = new File(savePath.substring(0, savePath.lastIndexOf("/")));
    	// The parent directory is removed only when nothing is left in it.
    	File[] files = parentFile.listFiles();
    	if(files==null || files.length==0) {
    		parentFile.delete();
    	}
    	// Success in the log means only that the base file no longer exists.
    	Log.d("AssetFile", "delete file " + savePath + " " + (new File(savePath).exists() ? "failed" : "success"));
	}
	
	/**
	 * 移动文件
	 * @param file
	 */
	public void renameTo(AssetFile file) {
		retrieveFileProperties();
		// Clears the destination's chunks and metadata first, so leftover higher-index chunks from
		// older, longer content cannot be read as part of this file.
		file.delete();
		//建立父目录
		new File(file.savePath.substring(0, file.savePath.lastIndexOf('/'))).mkdirs();
		// Each chunk moves under the same index suffix until the first missing index.
		int fileIndex = 0;
		while(true) {
			File chunkFile = new File(savePath + (fileIndex==0 ? "" : ".#" + fileIndex));
			if(!chunkFile.exists()) {
				break;
			}
			chunkFile.renameTo(new File(file.savePath + (fileIndex==0 ? "" : ".#" + fileIndex)));
			fileIndex++;
		}
		// The old metadata file is deleted rather than moved; saveFileProperties below writes a
		// new one at the destination from the fields loaded above.
		File fileParamsFile = new File(savePath + ".#p");
		if(fileParamsFile.exists()) {
			fileParamsFile.delete();
		}
		// This object and the target both point at the destination in storage from here on.
		savePath = file.savePath;
		realPath = savePath;
		file.realPath = savePath;
		saveFileProperties();
	}
	
	/**
	 * 获取文件的长度
	 * @return
	 */
	public long length() {
		long length = 0;
		if(realPath==null) {
			return length;
		}
		int fileIndex = 0;
		while(true) {
			// Sums every chunk's size up to the first index that cannot be opened or does not
			// exist; example: chunks of 1000000 and 250 bytes give 1000250.
			if(realPath.startsWith("/assets/")) {
				try {
					InputStream inputStream = resources.getAssets().open(realPath.substring("/assets/".length()) + (fileIndex==0 ? "" : ".#" + fileIndex));
					// The asset's size is taken from available().
					length += inputStream.available();
					inputStream.close();
				}
				catch (Exception e) {
					break;
				}
			}
			else {
				File file = new File(realPath + (fileIndex==0 ? "" : ".#" + fileIndex));
				if(!file.exists()) {
					break;
				}
				length += file.length();
			}
			fileIndex++;
		}
		return length;
	}
	
	/**
	 * 获取输入流
	 * @return
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public InputStream getInputStream() throws IOException, FileNotFoundException {
		// Touching the base chunk records the access time that lastAccess reads.
		if(!realPath.startsWith("/assets/")) {
			//记录访问时间
			new File(realPath).setLastModified(System.currentTimeMillis());
		}
		return new FileInputStream();
	}
	
	/**
	 * 获取输出流
	 * @return
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public OutputStream getOutputStream() throws IOException, FileNotFoundException {
		//建立父目录
		File parentFile = new File(savePath.substring(0, savePath.lastIndexOf('/')));
		// Calls mkdirs up to ten times, stopping as soon as the directory exists.
		for(int i = 0; i < 10; i++) {
			if(parentFile.exists()) {
				break;
			}
			parentFile.mkdirs();
		}
		// Later reads come from storage even if the file was found in assets before.
		realPath = savePath;
		return new FileOutputStream();
	}
	
	/**
	 * 读取字符串 
	 * @param characterEncoding
	 * @return
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public String readString(String characterEncoding) throws IOException, FileNotFoundException {
		InputStream inputStream = getInputStream();
		// The buffer holds at most 2 KiB; available() here is the total remaining across all
		// chunks, so an empty file gives length 0, the first read returns -1 and the result is an
		// empty string.
		int bufferLength = Math.min(inputStream.available(), 2 * 1024);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufferLength);
		try {
			byte[] buffer = new byte[bufferLength];
			int len = inputStream.read(buffer);
			while(len > 0) {
				outputStream.write(buffer, 0, len);
				len = inputStream.read(buffer);
			}
			return outputStream.toString(characterEncoding);
		}
		finally {
			outputStream.close();
			inputStream.close();
		}
	}
	
	/**
	 * 写入字符串
	 * @param s
	 * @param characterEncoding
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void saveString(String s, String characterEncoding, long expire) throws IOException, FileNotFoundException {
		OutputStream outputStream = getOutputStream();
		// The bytes go out in one call, and FileOutputStream splits them into chunks of
		// MAX_FILE_SIZE.
		byte[] buf = s.getBytes(characterEncoding);
		try {
			outputStream.write(buf, 0, buf.length);
		}
		finally {
			outputStream.close();
		}
		// Keeps the stored file name and custom attribute, clears the mime type and stamps the
		// current time.
		retrieveFileProperties();
		// expire counts from this moment, so isExpire turns true once expire milliseconds have
		// passed.
		setFileProperties(System.currentTimeMillis(), expire, this.fileName, null);
	}
	

	/**
	 * 输入流,依次读取各个文件分块
	 *
	 */
	private class FileInputStream extends InputStream {
		InputStream inputStream = null;
		/**
		 * count is the total length across chunks when the stream opens and pos the bytes
		 * delivered so far; their difference drives available() and the end of the stream.
		 */
		private int count;
		private int pos;
		/**
		 * Index of the open chunk: 0 is the base file and n opens name.#n.
		 */
		int fileIndex = 0;
		
		/**
		 * 构造函数
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		public FileInputStream() throws IOException, FileNotFoundException {
			super();
			count = (int)length();
			pos = 0;
			// Opens chunk 0 at once, so a missing base file throws here.
			openInputStream();
		}
		
		/**
		 * 打开输入流
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		private void openInputStream() throws IOException, FileNotFoundException {
			// Closes the finished chunk before the next one opens.
			if(inputStream!=null) {
				inputStream.close();
			}
			if(realPath.startsWith("/assets/")) {
				//assets
				inputStream = resources.getAssets().open(realPath.substring("/assets/".length()) + (fileIndex==0 ? "" : ".#" + fileIndex));
			}
			else {
				//文件
				inputStream = new java.io.FileInputStream(realPath + (fileIndex==0 ? "" : ".#" + fileIndex));
			}
		}
		
		/**
		 * (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		public int available() throws IOException {
			return count - pos;
		}
		
		/**
		 * (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException {
			// Delegates to the array read; masking to 0..255 keeps byte 0xff from being taken as
			// -1, the end of the stream.
			byte[] buffer = new byte[]{(byte)0xff};
			int len = read(buffer, 0, 1);
			return len>0 ? (((int)buffer[0]) & 0xff) : -1;
		}
		
		/**
		 * (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			// The stream ends once count bytes have been delivered, without probing for further
			// chunks.
			if(available()<=0) {
				return -1;
			}
			int len = inputStream.read(buffer, byteOffset, byteCount);
			// At the end of one chunk, opens the next and retries recursively, with pos advanced
			// only by the inner call; a missing next chunk ends the stream.
			if(len<0) {
				try {
					//打开下一个文件分块
					fileIndex++;
					openInputStream();
					len = read(buffer, byteOffset, byteCount);
				}
				catch (FileNotFoundException e) {
					len = -1;
				}
			}
			else {
				pos += len;
			}
			return len;
		}
		
		/**
		 * (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		public void close() throws IOException {
			// Closes only the open chunk, since earlier ones were closed on advancing.
			inputStream.close();
		}
	}
	
	/**
	 * 输出流,按MAX_FILE_SIZE分块写入
	 * 
	 */
	private class FileOutputStream extends OutputStream {
		private OutputStream outputStream = null;
		private boolean closed = false;
		private int fileIndex = 0;
		private boolean writeFailed = false;
		/**
		 * Bytes already in the current chunk.
		 */
		private int writeByteCount = 0;
		
		/**
		 * 构造函数
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		public FileOutputStream() throws IOException, FileNotFoundException {
			super();
			openOutputStream();
		}
		
		/**
		 * 打开输出流
		 * @throws IOException
		 * @throws FileNotFoundException
		 */
		private void openOutputStream() throws IOException, FileNotFoundException {
			if(outputStream!=null) {
				outputStream.close();
			}
			// java.io.FileOutputStream truncates an existing chunk at this index, so rewriting
			// replaces old content chunk by chunk.
			outputStream = new java.io.FileOutputStream(savePath + (fileIndex==0 ? "" : ".#" + fileIndex));
		}

		/**
		 * (non-Javadoc)
		 * @see java.io.OutputStream#flush()
		 */
		public void flush() throws IOException {
			outputStream.flush();
		}

		/**
		 * (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int oneByte) throws IOException {
			// Only the three-argument write is supported; single-byte and whole-array writes
			// throw.
			throw new IOException("not support");
		}

		/**
		 * (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[])
		 */
		public void write(byte[] buffer) throws IOException {
			throw new IOException("not support");
		}

		/**
		 * (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			// After one failed write, further writes fail too.
			if(writeFailed) {
				throw new IOException("write failed");
			}
			// Fits in the current chunk; example: with 999000 bytes written, a 1000-byte write
			// brings it to exactly 1000000.
			if(writeByteCount + byteCount <= MAX_FILE_SIZE) {
				//直接写入当前文件
				writeByteCount += byteCount;
				writeData(buffer, byteOffset, byteCount);
			}
			else { 
				//跨文件写入
				writeByteCount = MAX_FILE_SIZE - writeByteCount;
				if(writeByteCount>0) { //当前文件已写满时跳过
					writeData(buffer, byteOffset, writeByteCount);
				}
				//打开下一个文件
				fileIndex++;
				openOutputStream();
				//写入剩下的, 超过一个分块时继续分块
				byteOffset = byteOffset + writeByteCount;
				byteCount = byteCount - writeByteCount;
				writeByteCount = 0;
				// The recursive call splits again when the remainder is larger than one chunk.
				write(buffer, byteOffset, byteCount);
			}
		}
		
		/**
		 * 写数据,失败时删除文件
		 * @param buffer
		 * @param byteOffset
		 * @param byteCount
		 */
		private void writeData(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			try {
				outputStream.write(buffer, byteOffset, byteCount);
			}
			catch (IOException e) {
				// Marks the failure, closes the chunk and removes every chunk and the metadata
				// file of this file through the outer delete before rethrowing.
				writeFailed = true;
				try {
					outputStream.close();
				}
				catch (IOException e1) {
					
				}
				delete();
				throw e;
			}
		}
		
		/**
		 * (non-Javadoc)
		 * @see java.io.OutputStream#close()
		 */
		public void close() throws IOException {
			// A second close returns early.
			if(closed) {
				return;
			}
			outputStream.close();
			closed = true;
			//删除无用的分块
			int unusedFileIndex = fileIndex + 1;
			while(true) {
				File unusedFile = new File(savePath + ".#" + unusedFileIndex);
				if(!unusedFile.exists()) {
					break;
				}
				unusedFile.delete();
				unusedFileIndex++;
			}
		}
	}
}
