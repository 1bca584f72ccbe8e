/*
 * Loads the allowed pools from the classpath resource threadpoolconfig.xml into a static map keyed
 * "region_poolName" and answers lookups on that map. Each child of the root is a region with name
 * and des attributes, and each of its children names one pool. validate loads the map on first
 * use. getRegionDes and getRegionPools read the map as it stands, so they find nothing until
 * validate has loaded it.
 */
package kd.bos.unifiedthreadpool.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.instance.Instance;
import kd.bos.util.SAXReaderUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取配置文件
 **/
public class ConfigReader
{
    private static Logger logger = LoggerFactory.getLogger(ConfigReader.class);
    /**
     * Filled only by init. If loading fails and the map stays empty, every later validate call
     * tries to load again.
     */
    private static final Map<String, PoolConfig> configs = new HashMap<>(6);
    private static final String CONFIG_PATH = "kd/bos/unifiedthreadpool/threadpoolconfig.xml";
    private static final String SPLIT = "_";

    public static String getRegionDes(String region)
    {
        PoolConfig config = null;
        // Every pool of a region element carries that element's des, so the first match found is
        // used; an unknown region gives an empty description.
        for (Map.Entry<String, PoolConfig> entry : configs.entrySet())
        {
            PoolConfig val = entry.getValue();
            if (val.region.equals(region))
            {
                config = val;
                break;
            }
        }
        return config == null ? "" : config.des;
    }

    public static List<String> getRegionPools(String region)
    {
        List<String> pools = new ArrayList<>(6);
        for (Map.Entry<String, PoolConfig> entry : configs.entrySet())
        {
            PoolConfig val = entry.getValue();
            if (val.region.equals(region))
            {
                pools.add(val.poolName);
            }
        }
        return pools;
    }

    /**
     * 检查池是否在配置文件中
     *
     * @return true:可以;false:不可以;
     */
    public static synchronized boolean validate(String region, String poolName)
    {
        // Synchronized so only one thread runs init at a time; an empty map, whether never loaded
        // or failed to load, triggers a reload.
        if (configs.isEmpty())
        {
            init();
        }

        // For example, region "r1" and pool "p1" give the key "r1_p1", the same form init stores.
        String key = region + SPLIT + poolName;

        return configs.containsKey(key);
    }

    public static boolean isWebNode()
    {
        // True when WebPortUtil.isWebNode is true and Instance.isWebMserviceInOne is false.
        return WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne();
    }

    private static void init()
    {
        String text = getConfigText();
        try
        {
            Document document = SAXReaderUtil.parseText(text);
            List<Element> elements = document.getRootElement().elements();
            for (Element element : elements)
            {
                String region = element.attributeValue("name");
                String des = element.attributeValue("des");
                List<Element> child = element.elements();
                for (Element ch : child)
                {
                    String poolName = ch.attributeValue("name");
                    // A pool is named by its name attribute or, when that is empty, by the
                    // element's text.
                    if (StringUtils.isEmpty(poolName))
                    {
                        poolName = ch.getText();
                    }
                    String key = region + SPLIT + poolName;
                    // A repeated region and pool pair overwrites the earlier entry.
                    configs.put(key, new PoolConfig(region, des, poolName));
                }
            }
        }
        catch (Exception e)
        {
            // The error is logged and not rethrown; entries added before the failure stay in the
            // map.
            logger.error("unifiedthreadpool threadpoolconfig.xml init error:{}", e.getMessage());
        }
    }

    private static String getConfigText()
    {
        StringBuilder text = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(CONFIG_PATH);
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader))
        {
            String line;
            // readLine drops the line breaks and lines are joined directly, so text split across
            // lines runs together.
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
        }
        catch (Exception e)
        {
            // A missing resource lands here through requireNonNull, and the method returns
            // whatever text was read before the error.
            logger.error("unifiedthreadpool threadpoolconfig.xml init error:{}", e.getMessage());
        }
        return text.toString();
    }

    /**
     * One pool entry; its region and poolName repeat the parts of its map key.
     */
    private static class PoolConfig
    {
        private String region;
        private String des;
        private String poolName;

        public PoolConfig(String region, String des, String poolName)
        {
            this.region = region;
            this.des = des;
            this.poolName = poolName;
        }
    }
}
