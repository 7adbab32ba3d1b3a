package com.pg.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import com.pg.GatewayTestSupport;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;

import pgstubs.GraphStub;

/**
 * The ODB folder check (job POST /cloud/{cloudName}/checkODBFolders) against the SharePoint REST API of the Graph
 * stand-in: with the default limit of 4500 items, one of two folders is over it.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml")
public class Office365UploadServiceImplTest {

	private static final String MAIL = "check.erin@example.org";

	private static GraphStub graph;

	@Autowired
	private Office365UploadServiceImpl office365UploadService;

	@BeforeClass
	public static void startGraph() throws Exception {
		GatewayTestSupport.init();
		graph = new GraphStub();
		graph.start(0);
		graph.addUser(MAIL);
		for (int i = 0; i <= 4500; i++) {
			graph.addFile(MAIL, GraphStub.PB, "dev1/1/chunk" + i, new byte[] { 1 });
		}
		for (int i = 0; i < 10; i++) {
			graph.addFile(MAIL, GraphStub.PB, "dev1/2/chunk" + i, new byte[] { 1 });
		}
	}

	@AfterClass
	public static void stopGraph() {
		graph.stop();
	}

	@Test
	public void checkOdbFoldersReportsTheFolderOverTheItemLimit() {
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setAccountId(MAIL);
		token.setUserName("check-erin");
		token.setSharePointUrl(graph.getSharePointUrl());
		token.setAccessToken("stored-access-token");
		Map<String, Long> folders = new HashMap<String, Long>();
		StringBuilder report = new StringBuilder();

		// the URL CloudSupportServiceImpl.checkOdbFolders builds
		String folderUrl = PCHelperConstant.getZallaviaLibrarySizeUrl(token.getSharePointUrl(), MAIL, "PB");
		String result = office365UploadService.checkOdbFolders(token, folderUrl, folders, report);

		String site = "/personal/check_erin_example_org/PB";
		assertEquals(MAIL + " Path " + site + "/dev1/1 count 4501\n", result);
		assertEquals(result, report.toString());
		assertEquals(Long.valueOf(4501), folders.get(site + "/dev1/1"));
		assertEquals(Long.valueOf(10), folders.get(site + "/dev1/2"));
		assertEquals(3, folders.size());
	}
}
