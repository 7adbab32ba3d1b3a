/*
 * Calls getMailFolders and getOneDriveFolders of a CommonDownloadController straight from the
 * test, against a GraphStub server seeded with one user's mail folder tree and drive folders.
 * Before each test the Graph base URL in PCHelperConstant is pointed at that server and the cloud
 * collection is swapped for a single Cloud with graphApiEnabled 1; afterwards the saved cloud
 * document is put back, and the old base URL is restored once the class ends. The saved Device and
 * User link DEVICE to USER and USER to MAIL, the address under which the server holds the folders.
 */
package com.pg.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.servlet.ModelAndView;

import com.pg.GatewayTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import pgstubs.GraphStub;

/**
 * The restore-target pickers of CommonDownloadController on a cloud with graphApiEnabled 1: the mail folders and the
 * OneDrive folders of the device owner, read from the Graph stand-in.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml")
public class GraphFolderPickersTest {

	private static final String USER = "picker-bob";
	private static final String MAIL = "picker.bob@example.org";
	private static final String DEVICE = "picker-dev-1";

	private static GraphStub graph;
	private static String previousGraphBaseUrl;

	@Autowired
	private ApplicationContext context;
	@Autowired
	private MongoTemplate mongoTemplate;

	private CommonDownloadController controller;
	private Document savedCloud;

	@BeforeClass
	public static void startGraph() throws Exception {
		GatewayTestSupport.init();
		graph = new GraphStub();
		graph.start(0);
		graph.addUser(MAIL);
		// Tree: Inbox, Calendar and Archive at the top, and Inbox/Projects/2024 holding Q1 and Q2;
		// the test expects Inbox and Archive at the top, without Calendar.
		String inbox = graph.addMailFolder(MAIL, null, "Inbox");
		graph.addMailFolder(MAIL, null, "Calendar");
		graph.addMailFolder(MAIL, null, "Archive");
		String projects = graph.addMailFolder(MAIL, inbox, "Projects");
		String year = graph.addMailFolder(MAIL, projects, "2024");
		graph.addMailFolder(MAIL, year, "Q1");
		graph.addMailFolder(MAIL, year, "Q2");
		// Documents holds Work/Reports with 2024, 2025 and the file summary.txt, plus Photos;
		// listing Work/Reports yields only 2024 and 2025.
		graph.addFolder(MAIL, GraphStub.DOCUMENTS, "Work/Reports/2024");
		graph.addFolder(MAIL, GraphStub.DOCUMENTS, "Work/Reports/2025");
		graph.addFile(MAIL, GraphStub.DOCUMENTS, "Work/Reports/summary.txt", new byte[] { 1 });
		graph.addFolder(MAIL, GraphStub.DOCUMENTS, "Photos");
		// Saved before any test changes it, for stopGraph to restore.
		previousGraphBaseUrl = PCHelperConstant.getGraphBaseUrl();
	}

	@AfterClass
	public static void stopGraph() {
		PCHelperConstant.setGraphBaseUrl(previousGraphBaseUrl);
		graph.stop();
	}

	@Before
	public void setUp() {
		PCHelperConstant.setGraphBaseUrl(graph.getGraphBaseUrl());
		// createBean gives each test a freshly autowired controller that is not registered in the
		// context.
		controller = context.getAutowireCapableBeanFactory().createBean(CommonDownloadController.class);
		String clouds = mongoTemplate.getCollectionName(Cloud.class);
		// The raw first cloud document, kept so restoreCloud can reinsert it unchanged.
		savedCloud = mongoTemplate.getCollection(clouds).find().first();
		Cloud cloud = mongoTemplate.findOne(new Query(), Cloud.class);
		// With no cloud stored, one with id 1 named pgcloud is made; the requests always use
		// pgcloud.
		if (cloud == null) {
			cloud = new Cloud();
			cloud.setCloudId(1);
			cloud.setCloudName("pgcloud");
		}
		cloud.setGraphApiEnabled(1);
		// All clouds are removed so this one, with graphApiEnabled 1, is the only Cloud a lookup
		// can find.
		mongoTemplate.getCollection(clouds).deleteMany(new Document());
		mongoTemplate.save(cloud);
		// User and Device are saved once, on the first test, and never removed.
		if (mongoTemplate.findOne(Query.query(Criteria.where("userName").is(USER)), User.class) == null) {
			User user = new User();
			user.setUserName(USER);
			user.setEmailId(MAIL);
			mongoTemplate.save(user);
			Device device = new Device();
			device.setDeviceUUID(DEVICE);
			device.setUserName(USER);
			mongoTemplate.save(device);
		}
	}

	@After
	public void restoreCloud() {
		String clouds = mongoTemplate.getCollectionName(Cloud.class);
		// Deleting and inserting the raw document brings the collection back as it was; if there
		// was none, it stays empty.
		mongoTemplate.getCollection(clouds).deleteMany(new Document());
		if (savedCloud != null) {
			mongoTemplate.getCollection(clouds).insertOne(savedCloud);
		}
	}

	@Test
	public void mailPickerListsTopFoldersAndTheChildrenOfANestedFolder() {
		assertEquals(Arrays.asList("Inbox", "Archive"), mailFolders(DEVICE, null, 200));
		assertEquals(Arrays.asList("Projects"), mailFolders(DEVICE, "Inbox", 200));
		assertEquals(Arrays.asList("Q1", "Q2"), mailFolders(DEVICE, "Inbox/Projects/2024", 200));
	}

	@Test
	public void oneDrivePickerListsTheSubFoldersOfANestedPath() {
		assertEquals(Arrays.asList("Work", "Photos"), oneDriveFolders(DEVICE, null, 200));
		assertEquals(Arrays.asList("2024", "2025"), oneDriveFolders(DEVICE, "Work/Reports", 200));
	}

	@Test
	public void pickersRefuseAnUnknownDevice() {
		// An unknown device gets 406 and no view.
		assertNull(mailFolders("no-such-device", null, 406));
		assertNull(oneDriveFolders("no-such-device", "Work", 406));
	}

	private List<String> mailFolders(String deviceUUID, String folderPath, int expectedStatus) {
		MockHttpServletRequest request = request(folderPath);
		MockHttpServletResponse response = new MockHttpServletResponse();
		ModelAndView view = controller.getMailFolders("pgcloud", deviceUUID, request, response);
		assertEquals(expectedStatus, response.getStatus());
		return folders(view);
	}

	private List<String> oneDriveFolders(String deviceUUID, String folderPath, int expectedStatus) {
		MockHttpServletRequest request = request(folderPath);
		MockHttpServletResponse response = new MockHttpServletResponse();
		ModelAndView view = controller.getOneDriveFolders("pgcloud", deviceUUID, request, response);
		assertEquals(expectedStatus, response.getStatus());
		return folders(view);
	}

	private static MockHttpServletRequest request(String folderPath) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/versions/1/clouds/pgcloud/folders");
		// Without the folderpath header the picker lists the top level.
		if (folderPath != null) {
			request.addHeader("folderpath", folderPath);
		}
		return request;
	}

	@SuppressWarnings("unchecked")
	private static List<String> folders(ModelAndView view) {
		// Takes the first model value whatever its key, as a list of names copied into a new
		// ArrayList; a null view gives null.
		return view == null ? null : new ArrayList<String>((List<String>) view.getModel().values().iterator().next());
	}
}
