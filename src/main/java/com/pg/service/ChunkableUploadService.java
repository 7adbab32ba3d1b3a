package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.Map;

public interface ChunkableUploadService {

   public String uploadChunkableFileToBackUp(String userName, InputStream stream,
		   ChunkFileElement chunkFileElement, String backupPath,String filePath,String deviceId);
      
      public String uploadChunkableFileForSync(BluKryptElement bluKryptElement,
      		InputStream inputStream, ChunkFileElement chunkFileElement,
      		String tempUserName,String filePath);
      
      public String uploadChunkableFileToBackUp(String userName, InputStream stream,
    		  ChunkFileElement chunkFileElement, String backupPath, boolean isDataLakeEnabled,String filePath,String deviceId);
      
      public String uploadChunkableFileForSync(String userName, BluKryptElement bluKryptElement,
        		InputStream inputStream, ChunkFileElement chunkFileElement, boolean isDataLakEnabled,String filePath);
      
      public String uploadChunkableFileToBackUpForPFT(String userName, InputStream stream,
    		  ChunkFileElement chunkFileElement, long fileSize,String backupPath, String filePath, boolean isDataLakeEnabled,String deviceId);
      
      public String uploadChunkableFileForSync(String userName, BluKryptElement bluKryptElement,
      		InputStream inputStream, ChunkFileElement chunkFileElement, boolean isDataLakEnabled);
      
      public boolean cancelSyncFileUpload(String userName, BluKryptElement bluKryptElement,
      		ChunkFileElement chunkFileElement, String backupPath);
      
      public Map<String, String> uploadChunkableFileForSyncPortal(String userName, BluKryptElement bluKryptElement,
  			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isDataLakEnabled,String backupPath,String filePath);
}
