package com.vaadin.copilot.userinfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.copilot.CopilotServerClient;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Asks the copilot server for the info of the user that a pro key belongs to.
 */
public class UserInfoServerClient extends CopilotServerClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * Gets the info of a user from the copilot server.
     *
     * @param proKey the user's pro key
     * @return the user info, or null if the server could not give it
     */
    public UserInfo getUserInfo(String proKey) {
        try {
            HttpRequest request = HttpRequest.newBuilder(getQueryURI("userInfo")).timeout(TIMEOUT)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(writeAsJsonString(Map.of("proKey", proKey))))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                getLogger().warn("The copilot server answered the user info query with HTTP status {}",
                        response.statusCode());
                return null;
            }
            return new ObjectMapper().readValue(response.body(), UserInfo.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            getLogger().warn("Unable to get the user info from the copilot server", e);
            return null;
        }
    }
}
