/*
 * Detects which icon sets are on the classpath by reflection and answers lookups into them. detect
 * builds IconSetInfo entries for VaadinIcon, for LumoIcon (only under the Lumo theme) and for
 * LineAwesomeIcon. It sorts them by order and caches the list in the shared instance, and
 * findBySvgUrlOrIconAttr scans that cache. Vaadin and Lumo attribute values come from calling
 * create on each constant, or from setting the constant on one reused Icon instance and reading
 * getIcon back. Line Awesome values come from each constant's getSource. A reflection failure
 * drops that icon or set and is logged at debug level, not thrown.
 */
package com.vaadin.copilot.iconset;

import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.copilot.theme.ApplicationDetectedThemeHolder;
import com.vaadin.copilot.theme.ApplicationTheme;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconSetDetector {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    // Singleton instance
    private static IconSetDetector instance;

    /**
     * Gets the singleton instance of IconSetDetector.
     *
     * @return the singleton instance
     */
    public static IconSetDetector getInstance() {
        // Created on the first call and reused afterwards, so the cache and the reused Icon
        // instance are shared by all callers.
        if (instance == null) {
            instance = new IconSetDetector();
        }
        return instance;
    }

    // Set of acronyms to keep in uppercase
    private static final Set<String> ACRONYMS = Set.of("PDF", "HTML", "CSS", "JS", "API");

    /**
     * One Icon object reused for every enum constant without a create method; each use sets the
     * icon and reads it straight back, so the value seen depends on the latest setIcon call.
     */
    private Object iconClassInstance;

    /**
     * Built once by detect and never reset here, so later calls reuse the first result.
     */
    private List<IconSetInfo> cachedIconSets;

    private IconSetDetector() {
    }

    /**
     * Detects available icon sets based on dependencies on classpath.
     *
     * @return list of detected icon sets, ordered by priority:
     * 1. LineAwesomeIcon (if available)
     * 2. VaadinIcon (if available)
     * 3. LumoIcon (if available)
     */
    public List<IconSetInfo> detect() {
        // Only the first call runs detection; its result stays cached even when no set was found.
        if (cachedIconSets == null) {
            List<IconSetInfo> iconSets = new ArrayList<>();

            // Check for VaadinIcon
            getVaadinIconSetInfo().ifPresent(iconSets::add);

            // Check for LumoIcon
            getLumoIconSetInfo().ifPresent(iconSets::add);

            // Check for LineAwesomeIcon
            getLineAwesomeIconSetInfo().ifPresent(iconSets::add);

            // Sort by order (priority)
            iconSets.sort(Comparator.comparingInt(IconSetInfo::getOrder));
            // The list was sorted by the fixed orders Line Awesome 0, Vaadin 1 and Lumo 2, so that
            // order is cached whichever step added each set.
            cachedIconSets = iconSets;
        }
        // Returns an unmodifiable copy, so callers cannot change the cached list.
        return List.copyOf(cachedIconSets);
    }

    /**
     * Finds the icon info from all available icon sets filtered by either the icon svg url or the icon attr value.
     *
     * @param svgUrlOrName either a svg url that ends with '.svg' or an icon attr value.
     * @return the icon and set info or null if not found
     */
    public IconAndSetClassNameInfo findBySvgUrlOrIconAttr(String svgUrlOrName) {
        // A null or empty argument returns null without triggering detection.
        if (svgUrlOrName == null || svgUrlOrName.isEmpty()) {
            return null;
        }

        Predicate<IconInfo> iconInfoPredicate;
        boolean svg = false;
        // The suffix picks the field compared, both by exact equality: a value such as
        // icons/cart.svg is matched against svgSourceUrl, anything else against iconAttr. Vaadin
        // and Lumo icons carry no SVG URL, so .svg queries can only match Line Awesome icons.
        if (svgUrlOrName.endsWith(".svg")) {
            iconInfoPredicate = iconInfo -> iconInfo.svgSourceUrl() != null && iconInfo.svgSourceUrl().equals(svgUrlOrName);
            svg = true;
        } else {
            iconInfoPredicate = iconInfo -> iconInfo.iconAttr() != null && iconInfo.iconAttr().equals(svgUrlOrName);
        }

        // detect only rebuilds when the cache is null, so an empty cached list is scanned as it is
        // and the method returns null.
        if (cachedIconSets == null || cachedIconSets.isEmpty()) {
            detect();
        }

        // Sets are scanned in priority order and the first matching icon wins, so an attribute
        // present in two sets resolves to the set with the lower order.
        for (IconSetInfo iconSetInfo : cachedIconSets) {
            Optional<IconInfo> first = iconSetInfo.getIcons().stream().filter(iconInfoPredicate).findFirst();
            if (first.isPresent()) {
                IconInfo iconInfo = first.get();
                IconAndSetClassNameInfo iconAndSetClassNameInfo = new IconAndSetClassNameInfo();
                iconAndSetClassNameInfo.setIconAttr(iconInfo.iconAttr());
                iconAndSetClassNameInfo.setName(iconInfo.name());
                iconAndSetClassNameInfo.setSvgSourceUrl(iconInfo.svgSourceUrl());
                iconAndSetClassNameInfo.setIconSetQualifiedJavaClassName(iconSetInfo.getClassName());
                // The flag records which field matched, not whether the set is an SVG set.
                iconAndSetClassNameInfo.setSvg(svg);
                return iconAndSetClassNameInfo;
            }
        }
        return null;
    }

    private Optional<IconSetInfo> getVaadinIconSetInfo() {
        String vaadinIconClassName = "com.vaadin.flow.component.icon.VaadinIcon";

        if (!JavaReflectionUtil.exists(vaadinIconClassName)) {
            return Optional.empty();
        }

        Class<?> clazz = JavaReflectionUtil.getClass(vaadinIconClassName);
        // A class of this name that is not an enum yields no set, since icons are read from enum
        // constants.
        if (!clazz.isEnum()) {
            return Optional.empty();
        }

        List<IconInfo> list = getIconListIconFactoryInheritedEnum(clazz);

        // An empty list means no constant produced a String attribute, and the set is left out.
        if (list.isEmpty()) {
            return Optional.empty();
        }

        IconSetInfo iconSetInfo = new IconSetInfo("vaadin",
                "Vaadin Icons", vaadinIconClassName, 1, list);
        iconSetInfo.setVaadinSet(true);
        return Optional.of(iconSetInfo);
    }

    private Optional<IconSetInfo> getLumoIconSetInfo() {
        // Lumo icons are offered only when the detected application theme is Lumo.
        if (ApplicationTheme.LUMO != ApplicationDetectedThemeHolder.getInstance().getTheme()) {
            return Optional.empty();
        }

        // Check for LumoIcon
        String lumoIconClassName = "com.vaadin.flow.theme.lumo.LumoIcon";
        if (!JavaReflectionUtil.exists(lumoIconClassName)) {
            return Optional.empty();
        }

        Class<?> clazz = JavaReflectionUtil.getClass(lumoIconClassName);
        if (!clazz.isEnum()) {
            return Optional.empty();
        }

        List<IconInfo> list = getIconListIconFactoryInheritedEnum(clazz);
        if (list.isEmpty()) {
            return Optional.empty();
        }

        IconSetInfo iconSetInfo = new IconSetInfo("lumo",
                "Lumo Icons", lumoIconClassName, 2, list);
        iconSetInfo.setVaadinSet(true);
        return Optional.of(iconSetInfo);
    }

    private Optional<IconSetInfo> getLineAwesomeIconSetInfo() {
        // Check for LineAwesomeIcon
        String lineAwesomeIconClassName = "org.vaadin.lineawesome.LineAwesomeIcon";
        if (!JavaReflectionUtil.exists(lineAwesomeIconClassName)) {
            return Optional.empty();
        }

        Class<?> clazz = JavaReflectionUtil.getClass(lineAwesomeIconClassName);
        if (!clazz.isEnum()) {
            return Optional.empty();
        }

        Method getSourceMethod;
        try {
            // Needs a public no-argument getSource; without it the whole Line Awesome set is
            // skipped.
            getSourceMethod = clazz.getMethod("getSource");
        } catch (NoSuchMethodException e) {
            log.debug("Unable to find method to get source for {}", clazz.getCanonicalName(), e);
            return Optional.empty();
        }

        List<IconInfo> list = Arrays.stream(clazz.getEnumConstants())
                .map(value -> {
                    String name = getIconNameFromEnumConstant(value);
                    try {
                        Object sourceResult = getSourceMethod.invoke(value);
                        if (!(sourceResult instanceof String stringValue)) {
                            return null;
                        }
                        // The getSource string serves as both iconAttr and svgSourceUrl, so a
                        // lookup by either form can find it. A constant whose source is not a
                        // String, or whose call fails, is dropped.
                        return new IconInfo(humanizeEnumName(name), name, stringValue, stringValue);
                    } catch (Exception e) {
                        log.debug("Unable to invoke getSourceMethod for {}",
                                value.getClass().getCanonicalName(), e);
                        return null;
                    }
                }).filter(Objects::nonNull)
                .toList();

        if (list.isEmpty()) {
            return Optional.empty();
        }

        IconSetInfo iconSetInfo = new IconSetInfo("line-awesome",
                "Line Awesome", lineAwesomeIconClassName, 0, list);
        iconSetInfo.setSvgSet(true);
        iconSetInfo.setVaadinSet(false);
        return Optional.of(iconSetInfo);
    }

    /**
     * Maps each enum constant to an IconInfo with a humanized label, the constant name and its
     * icon attribute, leaving svgSourceUrl null; constants with no attribute value are dropped.
     */
    private List<IconInfo> getIconListIconFactoryInheritedEnum(Class<?> clazz) {
        return Arrays.stream(clazz.getEnumConstants())
                .map(value -> {
                    String name = getIconNameFromEnumConstant(value);
                    Optional<String> iconAttributeValue = getIconAttributeValueFromEnumValue(value.getClass(), value);
                    return iconAttributeValue.map(s -> new IconInfo(humanizeEnumName(name), name,
                                    s, null)
                            )
                            .orElse(null);
                }).filter(Objects::nonNull)
                .toList();
    }

    /**
     * Splits on underscores, keeps listed acronyms as they are and capitalizes other words, so
     * FILE_PDF becomes "File PDF" and ARROW_LEFT becomes "Arrow Left". Two underscores in a row
     * give an empty word, on which substring(0, 1) throws.
     */
    private String humanizeEnumName(final String name) {
        return Arrays.stream(name.split("_"))
                .map(word -> {
                    // Keep acronyms in uppercase
                    if (ACRONYMS.contains(word)) {
                        return word;
                    }
                    // Capitalize first letter and lowercase the rest
                    return word.substring(0, 1).toUpperCase(Locale.ENGLISH) +
                           word.substring(1).toLowerCase(Locale.ENGLISH);
                })
                .collect(Collectors.joining(" "));
    }

    private String getIconNameFromEnumConstant(Object enumConstant) {
        return ((Enum<?>) enumConstant).name();
    }

    private Optional<String> getIconAttributeValueFromEnumValue(Class<?> clazzToCheckParam, Object value) {
        // first check if the class is inherited from IconFactory or not
        // if yes, check if it has create method or not

        Object iconClassToGetIconValue;
        // Only interfaces declared directly on the constant's class are checked, so that class
        // itself must implement IconFactory.
        if (Arrays.stream(clazzToCheckParam.getInterfaces())
                .anyMatch(clazz -> clazz.getName().equals("com.vaadin.flow.component.icon.IconFactory"))
                && JavaReflectionUtil.checkPublicMethodExists(clazzToCheckParam, "create")
        ) {
            try {
                // create is called on the constant itself, and getIcon is then read from the
                // object it returns.
                Method createMethod = clazzToCheckParam.getMethod("create");
                iconClassToGetIconValue = createMethod.invoke(value);
            } catch (Exception e) {
                log.debug("Unable to call create method from IconFactory", e);
                return Optional.empty();
            }
        } else {
            // Fallback path: the shared Icon instance receives the constant through setIcon, whose
            // parameter type must match the enum class exactly for getMethod to find it.
            tryInitializeIconClass();
            if (iconClassInstance == null) {
                return Optional.empty();
            }
            iconClassToGetIconValue = iconClassInstance;
            try {
                Method setIconMethod = iconClassToGetIconValue.getClass().getMethod("setIcon", clazzToCheckParam);
                setIconMethod.invoke(iconClassToGetIconValue, value);
            } catch (Exception e) {
                log.debug("Unable to find setter method for {}", clazzToCheckParam.getName(), e);
                return Optional.empty();
            }
        }

        try {
            Method getIconMethod = iconClassToGetIconValue.getClass().getMethod("getIcon");
            Optional<Object> methodInvocationResult
                    = JavaReflectionUtil.getMethodInvocationResult(iconClassToGetIconValue, getIconMethod);
            // Only a String result counts; any other type or an absent result gives an empty
            // Optional.
            if (methodInvocationResult.isPresent()
                && methodInvocationResult.get() instanceof String strValue) {
                return Optional.of(strValue);
            }
        } catch (Exception e) {
            log.debug("Unable to find getter method for {}", clazzToCheckParam.getName(), e);
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Create an instance of `Icon` class and store it to a local field. Skip if it is already created.
     */
    private void tryInitializeIconClass() {
        // If the Icon class is missing or cannot be instantiated, the field stays null and the
        // attempt is repeated on the next call.
        if (iconClassInstance == null) {
            String iconClassFullyQualifiedName = "com.vaadin.flow.component.icon.Icon";
            if (!JavaReflectionUtil.exists(iconClassFullyQualifiedName)) {
                return;
            }
            Class<?> iconClazz = JavaReflectionUtil.getClass(iconClassFullyQualifiedName);
            try {
                iconClassInstance = JavaReflectionUtil.instantiateClass(iconClazz);
            } catch (Exception e) {
                log.debug("Unable to instantiate icon class {}",
                        iconClassFullyQualifiedName, e);
            }
        }
    }

}
