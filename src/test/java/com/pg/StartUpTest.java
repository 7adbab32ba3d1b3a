/*
 * Checks start-up of the Spring context built from applicationContext.xml: component settings
 * reach PCHelperConstant, thread counts round-trip through ComponentSettingService, a context on
 * an empty database still starts, the BluKryptListener worker ends on contextDestroyed, and
 * TranslateBackupMessage maps JSON to an item or null. The mongoUri property and MemoryStore are
 * JVM-wide, so the tests that change them put them back.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.servlet.ServletContextEvent;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.listener.BluKryptListener;
import com.pg.service.ComponentSettingService;
import com.zallavia.cloudcontroller.backupengine.message.BackupMessageItemTO;
import com.zallavia.cloudcontroller.backupengine.message.TranslateBackupMessage;
import com.zallavia.pcbd.domain.Components;

import pgstubs.StubsLauncher;

@RunWith(SpringRunner.class)
@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml")
public class StartUpTest {

	/**
	 * Static and run once before any test method, so whatever GatewayTestSupport.init starts is up
	 * before the injected beans are first used.
	 */
	@BeforeClass
	public static void startMongo() {
		GatewayTestSupport.init();
	}

	@Autowired
	private ComponentSettingService componentSettingService;
	@Autowired
	private ApplicationContext applicationContext;

	@Test
	public void startUpLoadsTheSettingsFromMongo() {
		assertEquals("PG1", PCHelperConstant.getComponentName());
		assertEquals(GatewayTestSupport.PORTAL.getUrl(), PCHelperConstant.getPropertyFileValueForParacloudUrl());
		assertEquals(StubsLauncher.mountPoint(), PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		assertEquals(5, PCHelperConstant.getPGOverloadLimit());
	}

	@Test
	public void threadCountIsStoredInTheComponentDocument() {
		componentSettingService.updateComponentProperties("PG1", 1, 7);
		Components components = componentSettingService.getComponents("PG1", 1);
		// The thread count is kept as the string "7" in the properties map, not as a number.
		assertEquals("7", components.getComponentsProperties().get("noOfThreadsUsed"));
	}

	@Test
	public void contextStartsWithoutComponentDocument() {
		String uri = System.getProperty("mongoUri");
		// Swaps the path segment so this second context uses a database named empty; uri must be
		// set, or replace throws NullPointerException, and the finally block restores the original
		// for later contexts.
		System.setProperty("mongoUri", uri.replace("/privacygateway", "/empty"));
		try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
				"src/main/webapp/WEB-INF/applicationContext.xml")) {
			// A context refreshed without a component document answers null here instead of
			// failing to start.
			assertNull(context.getBean(ComponentSettingService.class).getComponents("PG1", 1));
		} finally {
			System.setProperty("mongoUri", uri);
		}
	}

	/** The listener's worker thread ends with the web application's context. */
	@Test
	public void listenerWorkerEndsWhenTheContextIsDestroyed() throws Exception {
		StaticWebApplicationContext web = new StaticWebApplicationContext();
		web.setParent(applicationContext);
		web.refresh();
		MockServletContext servletContext = new MockServletContext();
		// Registering the child as the root web context lets code that reads it from this servlet
		// context reach the test's beans through the parent.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, web);
		ServletContextEvent event = new ServletContextEvent(servletContext);
		BluKryptListener listener = new BluKryptListener();
		listener.contextInitialized(event);
		// get() throws if contextInitialized started no ThreadsUsedUpdater; if several are alive,
		// any one of them may be picked.
		Thread worker = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof BluKryptListener.ThreadsUsedUpdater).findFirst().get();

		// contextDestroyed runs on its own thread so the wait on the worker is bounded at 10
		// seconds; the interrupt then asks that thread to stop if it is still running.
		Thread stopping = new Thread(() -> listener.contextDestroyed(event));
		stopping.start();
		worker.join(10000);
		stopping.interrupt();
		// the listener has marked the server as stopping before the next tests ask
		stopping.join();
		// The key is removed before the assertion, so it is cleared even when the assertion fails.
		MemoryStore.delete("isTomcatRunning");
		assertFalse(worker.isAlive());
	}

	@Test
	public void backupMessageIsTranslated() {
		BackupMessageItemTO item = TranslateBackupMessage.GETINST.translateStringToItem(
				new Document("itemId", "7").append("itemName", "a.txt").append("deviceUUID", "D1").toJson());
		assertNotNull(item);
		assertEquals("a.txt", item.getItemName());
		assertEquals("D1", item.getDeviceUUID());
		// Malformed JSON yields null rather than an exception.
		assertNull(TranslateBackupMessage.GETINST.translateStringToItem("{not json"));
	}
}
