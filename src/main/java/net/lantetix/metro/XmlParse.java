/*
 * Downloads an XML document from a URL, turns each item element into a row of eight strings, and
 * keeps the rows for lookup by row and column. setData must succeed before getData can return
 * anything, and getData reads the stored rows without parsing again.
 */
package net.lantetix.metro;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParse {

	private final String TAG = "XmlBuilder";
	/**
	 * Rows in document order; setData appends without clearing, so a second call adds its rows
	 * after the first call's.
	 */
	private List<List<String>> data = new ArrayList<List<String>>();

	public void setData(String FILE_URL) {

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new URL(FILE_URL).openStream());
			doc.getDocumentElement().normalize();
			NodeList nodeAry = doc.getElementsByTagName("item");
			for (int i = 0; i < nodeAry.getLength(); i++) {
				// odd child indexes skip the whitespace text between elements
				List<String> list = new ArrayList<String>();
				// With whitespace between elements, index 1 is the first element, 3 the second, up
				// to 15 for the eighth; an item with fewer than sixteen child nodes makes item()
				// return null, and that NullPointerException is not among the caught types.
				list.add(nodeAry.item(i).getChildNodes().item(1)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(3)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(5)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(7)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(9)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(11)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(13)
						.getTextContent());
				list.add(nodeAry.item(i).getChildNodes().item(15)
						.getTextContent());

				data.add(list);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (SAXException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		}

	}

	/**
	 * x is the item's position among all item elements, y its field from 0 to 7; out-of-range
	 * values throw IndexOutOfBoundsException.
	 */
	public String getData(int x, int y) {
		return data.get(x).get(y);
	}

}
