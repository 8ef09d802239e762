/*
 * Builds a map from class name to the WorkUnitConfig (type name and thread count) that the class
 * is assigned to. Parsing runs in two passes. First every workunittype element becomes a config,
 * then each assignment element is matched to one of those configs by name and stored under its
 * class attribute. Each instance serves as the parsed record, and the static methods serve as the
 * entry point.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the optional XML file named by the beldetia.threadman.configfile system property. It maps
 * job class names to named work unit types with thread counts.
 */
public class WorkUnitConfig {

    private static Logger logger = Logger.getLogger(WorkUnitConfig.class.getName());

    private String name;
    private int threadCount;

    /**
     * Returns null, not an empty map, when the property is unset or an IOException occurs, so
     * callers must check for null. Parser errors, a bad threadCount or an unknown type name are
     * not caught and reach the caller.
     */
    public static ConcurrentHashMap getWorkUnitConfigs() throws Exception {
        String configFileName = System.getProperty("beldetia.threadman.configfile");
        if (configFileName == null) {
            return null;
        }
        ConcurrentHashMap result = new ConcurrentHashMap();
        try {
            FileInputStream is = new FileInputStream(configFileName);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // setFeature throws ParserConfigurationException for a feature the parser does not
                // support, and that exception escapes this method, since only IOException is
                // caught.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(is);
                Element root = document.getDocumentElement();
                // Types are parsed first because each assignment looks up its type by name in this
                // list. getElementsByTagName searches the whole subtree, so nested elements count
                // too.
                List configs = parseWorkUnitTypes(root.getElementsByTagName("workunittype"));
                parseAssignments(result, root.getElementsByTagName("assignment"), configs);
                return result;
            } finally {
                // Closing in finally releases the file even when parsing throws. An IOException
                // from close itself reaches the catch below and turns the result into null.
                is.close();
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Problem reading config file", e);
            }
            return null;
        }
    }

    private static List parseWorkUnitTypes(NodeList wutElementList) {
        List configs = new ArrayList();
        for (int i = 0; i < wutElementList.getLength(); i++) {
            Element element = (Element) wutElementList.item(i);
            String name = element.getAttribute("name");
            String threadCount = element.getAttribute("threadCount");
            WorkUnitConfig config = new WorkUnitConfig();
            config.name = name;
            // A missing or non-numeric threadCount makes parseInt throw NumberFormatException,
            // which aborts the whole load.
            config.threadCount = Integer.parseInt(threadCount);
            // Duplicate type names are all kept; findByName returns the first one in document
            // order.
            configs.add(config);
        }
        return configs;
    }

    private static void parseAssignments(ConcurrentHashMap result, NodeList assignmentElementList, List configs) {
        for (int i = 0; i < assignmentElementList.getLength(); i++) {
            Element element = (Element) assignmentElementList.item(i);
            String className = element.getAttribute("class");
            String poolName = element.getAttribute("workunittype");
            WorkUnitConfig config = findByName(poolName, configs);
            // An unknown type name aborts the whole load; assignments already put stay in a map
            // that is then discarded.
            if (config == null) {
                throw new IllegalArgumentException("No such pool configured: " + poolName);
            }
            // A later assignment for the same class replaces an earlier one, because put
            // overwrites.
            result.put(className, config);
        }
    }

    private static WorkUnitConfig findByName(String name, List configs) {
        for (Iterator it = configs.iterator(); it.hasNext();) {
            WorkUnitConfig config = (WorkUnitConfig) it.next();
            // Matching is exact and case-sensitive, unlike the equalsIgnoreCase check for the
            // default type in WorkUnitManager.
            if (config.name.equals(name)) {
                return config;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getThreadCount() {
        return threadCount;
    }
}
