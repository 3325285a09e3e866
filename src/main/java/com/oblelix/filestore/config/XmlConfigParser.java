/*
 * Reads filestore.xml from the context class loader and turns it into a map from name-node id to
 * NameNodeInfo. Each namenode element becomes a NameNodeInfo that collects its datanode elements,
 * and each of those collects its param name/value pairs. Only enabled name nodes reach the map,
 * but the data nodes of disabled ones are still parsed, so an error inside them still fails the
 * whole call.
 */
package com.oblelix.filestore.config;

import com.oblelix.filestore.FileStoreException;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读取classpath中的filestore.xml配置
 */
public class XmlConfigParser implements ConfigParser {
	private static final String CONFIG_FILE = "filestore.xml";

	public HashMap<String, NameNodeInfo> getParseResult()
			throws FileStoreException {
		HashMap<String, NameNodeInfo> ret = new HashMap<String, NameNodeInfo>();
		try (InputStream in = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(CONFIG_FILE)) {
			// A missing resource gets its own message here; try-with-resources skips close on a
			// null resource.
			if (in == null)
				throw new FileStoreException("not found config file : " + CONFIG_FILE);
			NodeList nnodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in).getDocumentElement().getElementsByTagName("namenode");
			for (int i = 0; i < nnodes.getLength(); i++) {
				Element nn = (Element) nnodes.item(i);
				NameNodeInfo nninfo = new NameNodeInfo(nn.getAttribute("id"),
						nn.getAttribute("domain"), !"false".equalsIgnoreCase(nn.getAttribute("enable")));
				NodeList dnodes = nn.getElementsByTagName("datanode");
				for (int j = 0; j < dnodes.getLength(); j++) {
					Element dn = (Element) dnodes.item(j);
					DataNodeInfo dninfo = new DataNodeInfo(dn.getAttribute("id"),
							dn.getAttribute("protocol"), dn.getAttribute("role"));
					NodeList params = dn.getElementsByTagName("param");
					for (int k = 0; k < params.getLength(); k++) {
						Element p = (Element) params.item(k);
						dninfo.addParam(p.getAttribute("name"), p.getAttribute("value"));
					}
					nninfo.addDataNode(dninfo);
				}
				// Name nodes with the same id overwrite earlier ones in document order.
				if (nninfo.isEnable())
					ret.put(nninfo.getId(), nninfo);
			}
		} catch (FileStoreException e) {
			// Rethrown as is, so the catch-all below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new FileStoreException("parse config file error! " + CONFIG_FILE, e);
		}
		return ret;
	}
}
