/*
 * Base for the gateway's MockMvc tests: SpringRunner builds the root and dispatcher contexts from
 * the webapp's XML files as a parent and child, with src/main/webapp as the web root. startMongo
 * loads GatewayTestSupport, which sets mongoUri and seeds the in-memory database, and a fresh
 * MockMvc is built on the shared context before each test. part and end write the agent's upload
 * stream for subclasses, one part at a time and then the closing line.
 */
package com.pg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The gateway as web.xml joins it (root context and dispatcher), on the
 * seeded in-memory MongoDB, driven through MockMvc.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({ @ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public abstract class GatewayMvcTest {

	// Written at the start of every part and, with "--" added, as the closing line.
	public static final String BOUNDARY = "----PARABLUEOF";

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	protected MongoTemplate mongoTemplate;

	protected MockMvc mockMvc;

	@BeforeClass
	public static void startMongo() {
		GatewayTestSupport.init();
	}

	@Before
	public void buildMockMvc() {
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	/** One part of the agent's PARABLUEOF stream: its header lines, then its body in Base64. */
	public static void part(ByteArrayOutputStream stream, Map<String, String> headers, byte[] body) {
		// Each header becomes "Name: value" plus CRLF, in the map's iteration order; a blank line
		// then separates the headers from the Base64 body.
		StringBuilder part = new StringBuilder(BOUNDARY).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			part.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		part.append("\r\n").append(Base64.getEncoder().encodeToString(body)).append("\r\n");
		byte[] bytes = part.toString().getBytes(StandardCharsets.UTF_8);
		stream.write(bytes, 0, bytes.length);
	}

	/** Closes the stream as the agent does. */
	public static byte[] end(ByteArrayOutputStream stream) {
		// Appends the closing boundary and returns everything written to the stream so far.
		byte[] bytes = (BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
		stream.write(bytes, 0, bytes.length);
		return stream.toByteArray();
	}
}
