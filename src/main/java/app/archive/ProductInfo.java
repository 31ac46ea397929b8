package app.archive;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The product's name and version, read once from the resource app/archive/product.properties,
 * keys in file order.
 */
public class ProductInfo {
    private static ProductInfo instance;

    private List keys = new ArrayList();
    private Map values = new HashMap();

    public static synchronized ProductInfo getInstance() {
        if (instance == null) {
            instance = new ProductInfo();
        }
        return instance;
    }

    private ProductInfo() {
        InputStream in = ProductInfo.class.getResourceAsStream("product.properties");
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                if (line.startsWith("#") || index == -1) {
                    continue;
                }
                String key = line.substring(0, index).trim();
                keys.add(key);
                values.put(key, line.substring(index + 1).trim());
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public List getKeys() {
        return keys;
    }

    public String getValue(String key) {
        return (String) values.get(key);
    }
}
