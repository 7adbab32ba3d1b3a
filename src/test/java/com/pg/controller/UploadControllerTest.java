package com.pg.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.GatewayMvcTest;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.BackUpImage;

public class UploadControllerTest extends GatewayMvcTest {

	private static final String BATCH = "65a000000000000000000001";

	private static Map<String, String> fileHeaders(String name, byte[] content) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("deviceUUID", "DEV-1");
		headers.put("backupBatchId", BATCH);
		headers.put("userName", "alice");
		headers.put("cloudName", "pgcloud");
		headers.put("gatewayName", "PG1");
		headers.put("osType", "Windows");
		headers.put("file-name", name);
		headers.put("file-path", "C:\\docs\\" + name);
		headers.put("file-size", String.valueOf(content.length));
		headers.put("fileMD5", DigestUtils.md5Hex(content));
		headers.put("isNormalFile", "true");
		headers.put("isAChunkFile", "false");
		headers.put("is-folder", "false");
		headers.put("is-base-folder", "false");
		headers.put("modified", "1700000000000");
		headers.put("accessTime", "1700000000000");
		headers.put("restartId", "0");
		return headers;
	}

	@Test
	public void handshakeAdmitsAKnownDeviceAndRefusesAnUnknownOne() throws Exception {
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", "DEV-1").header("gatewayType", "Incremental"))
				.andExpect(status().isOk());
		mockMvc.perform(get("/confirm/handshake").header("deviceUUID", "NO-SUCH").header("gatewayType", "Incremental"))
				.andExpect(status().isBadRequest());
	}

	@Test
	public void smallFileIsStagedRecordedAndQueued() throws Exception {
		byte[] content = "hello gateway".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, fileHeaders("hello.txt", content), content);
		mockMvc.perform(post("/upload/files/all").content(end(stream))).andExpect(status().isOk());

		BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is("hello.txt")),
				BackUpImage.class, "backUpImage");
		assertNotNull(image);
		FileInfo queued = mongoTemplate.findOne(Query.query(Criteria.where("fileName").is("hello.txt")),
				FileInfo.class);
		assertNotNull(queued);
		List<String> chunks = queued.getChunkFiles();
		assertEquals(1, chunks.size());
		File staged = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("pgcloud") + "DEV-1/" + BATCH
				+ "/chunk/" + chunks.get(0));
		assertTrue(staged.getPath(), staged.exists());
	}
}
