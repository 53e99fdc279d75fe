package com.vaadin.copilot;

import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.userinfo.UserInfo;
import com.vaadin.copilot.userinfo.UserInfoServerClient;
import com.vaadin.experimental.FeatureFlags;
import com.vaadin.flow.server.VaadinContext;
import com.vaadin.pro.licensechecker.BuildType;
import com.vaadin.pro.licensechecker.LicenseChecker;
import com.vaadin.pro.licensechecker.LicenseException;
import com.vaadin.pro.licensechecker.LocalProKey;
import com.vaadin.pro.licensechecker.ProKey;
import com.vaadin.pro.licensechecker.Product;
import com.vaadin.pro.licensechecker.VaadinComIntegration;

import elemental.json.Json;
import elemental.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the dev-tools commands "get-user-info" and "log-in" using the locally stored pro key and
 * the Vaadin license checker. get-user-info always sends three feature flags, and adds the license
 * and vaadiner flags only when a pro key exists. log-in either starts an asynchronous license
 * check that yields a login URL when no key exists, or sends the product's login URL directly when
 * one does. Any other command returns false.
 */
public class UserInfoHandler implements CopilotCommand {
    public static final String PRODUCT_VAADIN_COPILOT = "vaadin-copilot";
    /**
     * 900 seconds, that is 15 minutes, passed as the last argument of checkLicenseAsync during
     * log-in.
     */
    public static final int LOGIN_TIMEOUT_SECONDS = 900;

    private final VaadinContext context;
    /**
     * One client per handler, reused for every get-user-info request.
     */
    private final UserInfoServerClient client = new UserInfoServerClient();

    public UserInfoHandler(VaadinContext context) {
        this.context = context;
    }

    @Override
    public boolean handleMessage(String command, JsonObject data,
            DevToolsInterface devToolsInterface) {
        if (command.equals("get-user-info")) {
            ProKey proKey = LocalProKey.get();
            JsonObject userInfo = Json.createObject();
            // Without a pro key, validLicense and vaadiner are left out entirely rather than sent
            // as false.
            if (proKey != null) {
                UserInfo info = client.getUserInfo(proKey.getProKey());
                userInfo.put("validLicense", hasValidLicense());
                // True only when the server returned info and its vaadiner flag is true; null info
                // gives false.
                userInfo.put("vaadiner",
                        info != null && info.vaadiner() == true);
            }

            userInfo.put("reqId", data.getString("reqId"));
            userInfo.put("flowFeatureFlag", FeatureFlags.get(context)
                    .isEnabled("copilotFlow"));
            userInfo.put("copilotI18nFeatureFlag", FeatureFlags.get(context)
                    .isEnabled("copilotI18n"));
            userInfo.put("copilotExperimentalFeatureFlag",
                    FeatureFlags.get(context)
                            .isEnabled(FeatureFlags.COPILOT_EXPERIMENTAL));
            devToolsInterface.send("copilot-user-info", userInfo);
            return true;
        }

        if (command.equals("log-in")) {
            ProKey proKey = LocalProKey.get();
            JsonObject response = Json.createObject();
            response.put("reqId", data.getString("reqId"));
            if (proKey == null) {
                // The check runs asynchronously, so handleMessage returns right away. The
                // login-URL callback answers this request with reason "no-pro-key". A later ok()
                // sends a separate "copilot-prokey-received" message without a reqId, while
                // failure is only logged.
                LicenseChecker.checkLicenseAsync(
                        PRODUCT_VAADIN_COPILOT,
                        CopilotVersion.getVersion(), BuildType.DEVELOPMENT,
                        new LicenseChecker.Callback() {
                            @Override
                            public void ok() {
                                devToolsInterface.send(
                                        "copilot-prokey-received",
                                        Json.createObject());
                            }

                            @Override
                            public void failed(Exception e) {
                                getLogger().error("Unable to fetch pro key", e);

                            }

                        }, loginUrl -> {
                            // The response object is captured from the enclosing call and already
                            // holds the reqId.
                            response.put("loginUrl", loginUrl);
                            response.put("reason", "no-pro-key");
                            devToolsInterface.send("log-in-resp", response);
                        }, LOGIN_TIMEOUT_SECONDS);
            } else {
                // A pro key exists but there is no subscription, so send the
                // login URL for the product
                response.put("loginUrl",
                        VaadinComIntegration.constructUrl(null, new Product(
                                PRODUCT_VAADIN_COPILOT,
                                CopilotVersion.getVersion())));
                response.put("reason", "no-subscription");
                devToolsInterface.send("log-in-resp", response);
            }
            return true;
        }

        return false;
    }

    private Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    private boolean hasValidLicense() {
        try {
            // checkLicense signals failure by throwing LicenseException, so returning normally
            // counts as a valid license.
            LicenseChecker.checkLicense(PRODUCT_VAADIN_COPILOT,
                    CopilotVersion.getVersion(), BuildType.DEVELOPMENT, null);
            return true;
        } catch (LicenseException e) {
            // The check only decides whether to log; the result is false either way.
            if (!ignoreWhenDoingBackgroundCheck(e)) {
                getLogger().error("Problem checking the subscription status", e);
            }
            return false;
        }
    }

    private boolean ignoreWhenDoingBackgroundCheck(LicenseException e) {
        var msg = e.getMessage();
        // Case-sensitive substring matches for two expected outcomes: a key that does not allow
        // use of this product, and an unreachable license server with no offline key.
        if (msg.contains("The provided license key does not allow usage")) {
            return true;
        }
        if (msg.contains("could not be reached and no offline key was found")) {
            return true;
        }

        return false;
    }
}
