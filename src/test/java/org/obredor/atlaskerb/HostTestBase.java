/*
 * Base class of the HTTP tests. A static initializer starts one identity service per JVM, and
 * every test instance gets a fresh host in its own temporary home, reached through one shared
 * HttpClient. Subclasses read the host's Spring beans with bean and send requests with call or
 * rest. Both subclasses stop the host after each test.
 */
package org.obredor.atlaskerb;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import standin.Entra;
import standin.Host;

/** Starts the stand-in host with the plug-in as the start command does, and calls it over HTTP. */
abstract class HostTestBase {
    static {
        // Runs once, when the class is first initialized, so all tests share the service on port
        // 443. If it fails, the ExceptionInInitializerError fails the first test, and every later
        // test fails with NoClassDefFoundError.
        try {
            Entra.start(443, "stubs/host/target/entra.p12");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Host host;
    final HttpClient http = HttpClient.newHttpClient();

    HostTestBase() {
        try {
            // JUnit builds one instance per test method, so each test gets its own host and home
            // directory. Port 0 is passed, and call reads the port actually in use back from
            // host.port().
            host = new Host(0, Files.createTempDirectory("host-home").toFile());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    <T> T bean(Class<T> type) {
        return host.spring.getBean(type);
    }

    /** A seeded user's password is the user's name; a header "Cookie: ..." as user sends that session instead. */
    HttpResponse<String> call(String method, String path, String user, String body, String contentType) throws Exception {
        // A null body sends the method with no content; otherwise the string is sent exactly as
        // given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) request.header("Content-Type", contentType);
        // A value such as JSESSIONID=abc is sent whole as a cookie. Any other user, such as admin,
        // is sent as Basic credentials admin:admin encoded in Base64, and null sends neither.
        if (user != null && user.startsWith("JSESSIONID")) request.header("Cookie", user);
        else if (user != null)
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> rest(String method, String resource, String user, String json) throws Exception {
        // Only a JSON body gets a content type, so bodiless calls such as GET get-cleanup-meta
        // send none.
        return call(method, "/rest/atlaskerb/1.0/" + resource, user, json, json == null ? null : "application/json");
    }
}
