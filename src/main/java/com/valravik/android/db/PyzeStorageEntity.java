/*
 * Persists JSON records as one file per record in a "pyze" folder under the app's files directory
 * and uploads them later. Each file is named className---timestamp---type, with the JSON text as
 * its content. A sync lists and trims the files on a background task, then uploads them one at a
 * time: a background read of the head file, a post, and on success deletion and recursion with the
 * rest of the list. A static flag blocks overlapping syncs and is cleared where the chain stops.
 */
package com.valravik.android.db;

import android.content.Context;
import android.os.AsyncTask;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeStorageEntity {
	
	public static final String PYZE_FOLDER = "pyze";
	private static final int NUM_CACHE_FILE_SAVE = 1000;
	/**
	 * Upload limit passed to sortFileName, which deletes files beyond it before the sync starts.
	 */
	private static int NUM_CACHE_FILE_UPLOAD = 1000;
	private static final int BUFFER_SIZE = 4098;
	/**
	 * Guard against two concurrent sync chains. Only syncCachedDataWithServer sets it; it is
	 * cleared on each path where the chain stops, or by resetSyncStatus.
	 */
	private static boolean sIsSyncInProgress;
	
	private String className;
	private String jsonData;
	private long timestamp ;
	private int type;
	
	/**
	 * Returns the parsed contents of one file whose name starts with prefix and deletes that file
	 * whether or not it parsed. With no match or bad JSON it returns an empty object. listFiles
	 * gives no order, so when several files match, which one is taken is not fixed.
	 */
	public static JSONObject getAnyClassRelatedData(final Context context, final String prefix){
		
		final JSONObject object = new JSONObject(); 
		// check if we have any file with name given starting with prefix var. 
		
		File[] files = getPyzeStoragePath(context)
				.listFiles(new FilenameFilter(){
										@Override
										public boolean accept(File dir, String filename) {
											if(filename.startsWith(prefix)) return true;
											return false;
										}});
		if(files != null && files.length > 0){
			String temp = readFromFile(files[0]);
			try {
				return new JSONObject(temp);
			} catch (JSONException e) {
				e.printStackTrace(); 
			} finally {
				// this will be no more useful 
				files[0].delete();
			}
		}
		
		return object;
	}

	public static String readFromFile(File file) {
	    
		StringBuilder sb = new StringBuilder();
		try{
			// Reads line by line and appends '\n' after each line, so the result ends with a
			// newline even if the file did not.
			BufferedReader reader = new BufferedReader( new FileReader (file), BUFFER_SIZE); 
  	        String         line = null; 
  	        while( ( line = reader.readLine() ) != null ) {
  	        	sb.append(line).append('\n'); 
  	        } 
  	        reader.close(); 
		} catch(FileNotFoundException e) {
			// A read failure also clears the sync flag and returns whatever text was gathered,
			// possibly empty.
			sIsSyncInProgress = false;
	        e.printStackTrace();
	    } catch (IOException e) {
	    	sIsSyncInProgress = false;
			e.printStackTrace();
		}
	    return sb.toString();
	}
	
	
	/**
	 * Trims the folder first, so after the write there are at most NUM_CACHE_FILE_SAVE named files
	 * plus the new one. Write errors are only printed.
	 */
	public static void save(Context context, final PyzeStorageEntity data) {
		
		File[] files = getPyzeStoragePath(context).listFiles(); 
		if(files != null && files.length > 0){
			Log.d("Total files on disk -- " + files.length);
			sortFileName(files, NUM_CACHE_FILE_SAVE);
		}
		File file = new File(getPyzeStoragePath(context), createFileName(data));
		
		try {
			file.createNewFile();
			FileOutputStream fout = new FileOutputStream(file);
			try {
				fout.write(data.getJsonData().getBytes());
				fout.flush();
			} finally {
				fout.close();
			}
			Log.d("file saved - " + file.getName() + " with data " + data.getJsonData() );
		} catch (IOException e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * Encodes the entity's metadata in the file name so createPyzeStorageEntityFromFile can
	 * rebuild it, e.g. class "t", timestamp 1500, type 2 gives "t---1500---2".
	 */
	private static String createFileName(PyzeStorageEntity data){
		return data.getClassName() + "---"+ data.getTimestamp() + "---" + data.getType();
	}
	
	private static PyzeStorageEntity createPyzeStorageEntityFromFile(File file){
		final PyzeStorageEntity storageEntity = new PyzeStorageEntity();
		
		// Names without the separator yield null, which makes ReadEntityTask end the sync.
		if(file.getName().contains("---")){
			String[] name = file.getName().split("---");
			storageEntity.setClassName(name[0]);
			storageEntity.setJsonData(readFromFile(file));
			// Segment 1 is the timestamp and segment 2 the type, matching the order createFileName
			// writes.
			storageEntity.setTimestamp(Long.parseLong(name[1]));
			storageEntity.setType(Integer.parseInt(name[2]));			
			return storageEntity;
		}
		return null;
	}
	
	//setters and getters
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	
	//other methods
	
	private static ArrayList<File> sortFileName(File[] files, final int numFiles){
		
		// Keeps only names containing "---" and sorts them by the timestamp segment, compared as
		// text ignoring case. It then deletes from the end of the sorted list until numFiles
		// remain, e.g. 1003 files with limit 1000 loses the last three, and returns the kept files
		// in sorted order.
		ArrayList<File> filesList = new ArrayList<File>();
		
		for(int i =0; i < files.length; i++){
			if(files[i].getName().contains("---")) filesList.add(files[i]);
		}
		
		if(!filesList.isEmpty()){
			// sort the list according to timestamp
			Collections.sort(filesList , new Comparator<File>(){
			 
 				public int compare(File o1, File o2) {
					return compareFiles(o1, o2);
				}
				
 				public int compareFiles(File f1, File f2){
	 				String[] file1 =  f1.getName().split("---");
	 				String[] file2 =  f2.getName().split("---");
	 				
	 				// Names with fewer than two segments sort first.
	 				if(file1.length < 2 ) return -1;
	 				if(file2.length < 2) return 1;
	 				
	 				return file1[1].compareToIgnoreCase(file2[1]);
	 			}
			});
			
			// now delete every file from list except first numFile
			while(filesList.size() > numFiles){
				int lastIndex = filesList.size() - 1;
				filesList.get(lastIndex).delete();
				filesList.remove(lastIndex);
			}
			
		}
		
		return filesList;
		
	}
	
	public static File getPyzeStoragePath(Context context) {
		// Creates the folder on demand so callers can list and write without checking. A mkdirs
		// failure is not reported.
		File file = new File(context.getFilesDir() + File.separator + PYZE_FOLDER );
		if(!file.exists()){
			file.mkdirs();
			Log.d("Pyze folder created: " + file.getAbsolutePath());
		}
		return file;
	}
	
	public static void syncCachedDataWithServer(final Context context){
		
		// Only the first caller proceeds. A caller arriving while a chain runs returns at once,
		// and its files wait for the next sync.
		if(!sIsSyncInProgress){
			Log.d("Sync started");
			sIsSyncInProgress = true;
		} else {
			Log.d("Sync is in progress");
			return;
		}
		
		final PyzeStorageEntityListener l = new PyzeStorageEntityListener(){

			@Override
			public void onFileSortComplete(ArrayList<File> files) {
				saveDataOnServer(context, files);
			}

			@Override
			public void onFileReadComplete(PyzeStorageEntity entity) {
			}
			
		};
		
		// Listing and trimming run off the main thread; onPostExecute then hands the list to
		// saveDataOnServer through the listener.
		new ListFilesTask(l).execute(context);
	}
	
	/**
	 * Uploads list.get(0) and recurses from the response callback. Only a 200 or 400 response
	 * deletes the file and drops it from the list; any other response leaves it on disk and ends
	 * the sync.
	 */
	private static void saveDataOnServer(final Context context, final ArrayList<File> list){
		
		// Without a connection the chain stops and the files stay on disk for a later sync.
		if(PyzeMetrics.haveNetworkConnection(context)){
			
			if(list != null && list.size() > 0){
				
				final File file = list.get(0);
				
				// Reads the head file in the background; the post is made from the main-thread
				// callback.
				new ReadEntityTask(new PyzeStorageEntityListener(){
					@Override
					public void onFileReadComplete(final PyzeStorageEntity entity) {
						
						try {
							PyzePost.save(context, entity.getClassName(), new JSONObject(entity.getJsonData()), 
									new  PyzePost.PyzePyzeServiceResponseListener(){

											public void handleResponse(	PyzeRestAPIResponse response) {

												if(response != null && response.isStatusCode200Or400()){
													file.delete();				
													list.remove(file);
													// A successful "t" record without an error code
													// stores the current time and marks the install in
													// PyzeLocalStore.
													if(entity.getClassName().equals("t")
															&& !response.hasErrorCode()){
														PyzeLocalStore.getInstance().saveToPreferences("t-msSince1970", System.currentTimeMillis());
														PyzeLocalStore.getInstance().saveToPreferences("installed",  true);
													}

												} else {
													Log.e("Some problem occured. Please follow the setup instructions.");
													// the next sync sends the file again
													sIsSyncInProgress = false;
													return;
												}

												// The uploaded file was removed from the list above,
												// so the recursion works on the next file and ends
												// when the list is empty.
												saveDataOnServer(context, list);	
										}}				
										, true);
							
						} catch (JSONException e) {
							e.printStackTrace();	
							// a file that holds no JSON can never be sent
							file.delete();
							sIsSyncInProgress = false;
							Log.d("In saveDataOnServer() method: JSON EXCEPTION");
						}
					}
	
					@Override
					public void onFileSortComplete(ArrayList<File> files) {}
				}, file).execute();// save to server and return 
				
			} else {
				// sync completed successfully
				sIsSyncInProgress = false;
				Log.d("In saveDataOnServer() method: Sync completed.");
			}
			
		} else {
			// no network connection
			sIsSyncInProgress = false;
			Log.d("In saveDataOnServer() method: No network");
		}
	}
	
	public static class FileDeleteAllAsyncTask extends AsyncTask<Context, Void, Void>{

		@Override
		protected Void doInBackground(Context... args) {
			// Deletes all entries in the folder under args[0]'s files directory. It does not touch
			// the sync flag or PyzeLocalStore.
			File[] files = PyzeStorageEntity.getPyzeStoragePath(args[0]).listFiles();
			for(File file: files){
				file.delete();
			}
			return null;
		}
		
	}
	
	/**
	 * Builds an entity from its file off the main thread and delivers it on the main thread. A
	 * null entity or a missing listener ends the sync instead.
	 */
	private static class ReadEntityTask extends AsyncTask<Void, Void, PyzeStorageEntity>{
		
		private PyzeStorageEntityListener listener;
		private File file;

		@Override
		protected PyzeStorageEntity doInBackground(Void... params) {
			return loadEntity();
		}

		@Override
		protected void onPostExecute(PyzeStorageEntity result) {
			onEntityLoaded(result);
		}
	
		public ReadEntityTask(	PyzeStorageEntityListener listener, File file){
			this.listener = listener;
			this.file = file;
		}
	
		protected PyzeStorageEntity loadEntity(Void... local){
			return createPyzeStorageEntityFromFile(this.file);
		}
		
		protected void onEntityLoaded(PyzeStorageEntity entity){
			super.onPostExecute(entity);
			if(entity != null && listener  != null) 	listener.onFileReadComplete(entity);
			else sIsSyncInProgress = false;
		}
	}
	
	/**
	 * Lists the folder in the background. An empty result or a missing listener clears the flag
	 * instead of calling onFileSortComplete.
	 */
	private static class ListFilesTask extends AsyncTask<Context, Void, ArrayList<File>>{
		
		private PyzeStorageEntityListener listener;
		@Override
		protected ArrayList<File> doInBackground(Context... args) {
			return listFiles(args);
		}
		@Override
		protected void onPostExecute(ArrayList<File> result) {
			// hand the sorted files to the listener
			onFilesListed(result);
		}
	
		public ListFilesTask(PyzeStorageEntityListener listener){
			this.listener = listener;
		}
	
		protected ArrayList<File> listFiles(Context...local){
			File[] files = PyzeStorageEntity.getPyzeStoragePath(local[0]).listFiles();
			ArrayList<File> filesList = new ArrayList<File>();
			
			if(files != null && files.length > 0){
				// Trimming here can delete files before any upload when the folder holds more than
				// NUM_CACHE_FILE_UPLOAD named files.
				filesList = sortFileName(files, NUM_CACHE_FILE_UPLOAD);
			} else {
				Log.d("No files to sync: all data is synced to server");
			}
		
			return filesList;
		}
			
		protected void onFilesListed(ArrayList<File> files){
			super.onPostExecute(files);
			if(files == null || files.size() < 1 ||  listener == null)  sIsSyncInProgress = false;
			else listener.onFileSortComplete(files);
		}
	}
	
	/**
	 * Clears the guard so the next syncCachedDataWithServer call starts a new chain even if one is
	 * still marked running.
	 */
	public static void resetSyncStatus(){
		sIsSyncInProgress = false;
	}
	
	/**
	 * Callbacks for the two async steps. Each implementation in this class uses only one of them
	 * and leaves the other empty.
	 */
	public interface PyzeStorageEntityListener {
		public  void onFileSortComplete(ArrayList<File> list);
		public  void onFileReadComplete(PyzeStorageEntity entity);
	}
}
