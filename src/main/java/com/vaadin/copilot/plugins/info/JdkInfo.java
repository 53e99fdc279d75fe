package com.vaadin.copilot.plugins.info;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;

/**
 * Information about the JDK that runs the application, e.g. whether a hotswap solution reloads changed classes.
 *
 * @param runningWith
 *            the hotswap solution in use
 */
public record JdkInfo(HotswapSolution runningWith) {

    /**
     * The tools that reload changed classes in a running JVM.
     */
    public enum HotswapSolution {
        NONE, JREBEL, HOTSWAP_AGENT
    }

    /**
     * Returns the information of the running JVM, from its agent arguments.
     *
     * @return the JDK information
     */
    public static JdkInfo get() {
        List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        HotswapSolution solution = HotswapSolution.NONE;
        for (String argument : arguments) {
            String lowerCase = argument.toLowerCase(Locale.ENGLISH);
            if (lowerCase.contains("jrebel")) {
                solution = HotswapSolution.JREBEL;
            } else if (lowerCase.contains("hotswap-agent") || lowerCase.contains("hotswapagent")) {
                solution = HotswapSolution.HOTSWAP_AGENT;
            }
        }
        return new JdkInfo(solution);
    }
}
