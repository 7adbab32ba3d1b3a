/*
 * Declares uploads of streamed chunk files. Each upload method takes an InputStream and a
 * ChunkFileElement that describes the chunk. The target is named by a cloud name, a
 * BluKryptElement, or both. Most upload methods return a String. The overloads differ in flags
 * such as OS type and isPortalUpload, and in whether they take an index path and a batch id, so a
 * caller must pick the one whose parameters match what it holds.
 */
package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.Map;

public interface ChunkableUploadService {

   public String uploadChunkableFileToBackUp(String cloudName, InputStream stream,
		   ChunkFileElement chunkFileElement, String osType,String indexPath,String batchId);
      
      public String uploadChunkableFileForSync(BluKryptElement bluKryptElement,
      		InputStream inputStream, ChunkFileElement chunkFileElement,
      		String indexPath,String batchId);
      
      /**
       * This overload has the same parameters as the first backup overload, plus an isPortalUpload
       * boolean placed between osType and indexPath, so argument order matters when switching
       * between the two.
       */
      public String uploadChunkableFileToBackUp(String cloudName, InputStream stream,
    		  ChunkFileElement chunkFileElement, String osType, boolean isPortalUpload,String indexPath,String batchId);
      
      public String uploadChunkableFileForSync(String cloudName, BluKryptElement bluKryptElement,
        		InputStream inputStream, ChunkFileElement chunkFileElement, boolean isPortalUpload,String indexPath);
      
      /**
       * This variant also takes the file size as a long and a source file path, and it takes no
       * batchId, unlike the other backup overloads.
       */
      public String uploadChunkableFileToBackUpForPFT(String cloudName, InputStream stream,
    		  ChunkFileElement chunkFileElement, long fileSize,String osType, String sourceFilePath, boolean isPortalUpload,String indexPath);
      
      public String uploadChunkableFileForSync(String cloudName, BluKryptElement bluKryptElement,
      		InputStream inputStream, ChunkFileElement chunkFileElement, boolean isPortalUpload);
      
      /**
       * Takes no stream and returns a boolean instead of a String; the upload it acts on is
       * identified only by the cloud name, the element, the chunk element and the index path.
       */
      public boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement,
      		ChunkFileElement chunkFileElement, String indexPath);
      
      /**
       * This is the only upload method that returns a Map of String pairs instead of one String,
       * and it also takes a temporary file path alongside the stream.
       */
      public Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
  			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isPortalUpload,String indexPath,String fileTmpPath);
}
