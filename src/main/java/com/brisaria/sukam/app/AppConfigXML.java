/*
 * Keeps a small XML file of AppConfig records under an ApplicateAppsData root and reads and
 * updates them by configType. Each public method locks on the class object, calls initDocument to
 * parse the file or build an empty document, changes or reads the DOM, and, when it changed
 * anything, calls close to write the whole document back. The doc and root fields are shared by
 * these steps, so initDocument must run before createElement or close. The serialize methods add
 * new records, the update methods change text in records found by XPath, and getConfigModel copies
 * one record into an AppConfigModel.
 */
package com.brisaria.sukam.app;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * This class is used to store the app config data into the xml file, Content of this class is-: 
 * user can save the under particular tag name 
 * with approprite string.
 */
public class AppConfigXML {

	/**
	 * fileName is the path that is read and written; root and doc are replaced on every
	 * initDocument call, so they only hold the state of the current operation.
	 */
	String fileName = null;
	Element root;
	private Document doc;
	
	public AppConfigXML (){
		// The default name is built from the current time plus .xml. Because hh is the 12-hour
		// field, a morning and an evening time with the same digits give the same name.
		fileName = new SimpleDateFormat("yyyyMMddhhmmss'.xml'").format(new Date());
	}
	
	public AppConfigXML (String fileName) { 
		this.fileName = fileName;
	}
	
	/**
	 * This method is to check whether file is already Exists or not
	 * @param filName
	 * @return
	 */
	private boolean isFileExists(String filName) {
		// A relative name resolves against the process working directory, the same way
		// initDocument and close resolve it.
		File file = new File(filName);
		return file.exists();
	}
	
	/**
	 * Initialise the Document with file, docBuilder
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Document initDocument() throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder;
		docBuilder = docBuilderFactory.newDocumentBuilder();
		File f = new File(fileName);
		// For a missing file, the document exists only in memory with a bare root until close
		// writes it out.
		if (!isFileExists(fileName)) 
		{
			/*
			 * Creating directory
			 */
			try {
				// Any exception while creating parent directories is printed and ignored, so the
				// new document is still built.
				File fP = f.getParentFile();
				fP.mkdirs();
			} catch(Exception e) {
				e.printStackTrace();
			}

			doc = docBuilder.newDocument();
			root = doc.createElement("ApplicateAppsData");
			doc.appendChild(root);
		} else {
			// The root is the parsed document element whatever its name, but the XPath expressions
			// below only match when it is ApplicateAppsData.
			doc = docBuilder.parse(f);
			root = doc.getDocumentElement();
		}
		return doc;
	}
	

	/**
	 * saving writer into File
	 * @throws TransformerException
	 */
	private void close() throws TransformerException {
		
		// The whole DOM is serialized over the file with indentation, replacing its earlier
		// content rather than appending to it; a transform failure is printed and rethrown to the
		// caller.
		Transformer transformer;
		TransformerFactory transfac = TransformerFactory.newInstance();
        transformer = transfac.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StreamResult result = new StreamResult(new File(fileName));
        DOMSource source = new DOMSource(doc);
        try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * This method is to create element which is required any
	 * @param elm
	 * @param name
	 * @param value
	 */
	private void createElement(Element elm, String name, String value)  {
	      // Each call appends one child element holding a single text node, which is the first
	      // child that the update and read methods later access through item(0).
	      Element element = doc.createElement(name);
	      elm.appendChild(element);
	      Text text = doc.createTextNode(value);
	      element.appendChild(text);
	}

	/**
	 * Write configType in to Config file
	 * @param configType
	 * @param lastLogDeleteInMilli
	 * @param lastLogDeleteDate
	 * @throws Exception
	 */
	public void serializeData(String configType, String lastLogDeleteInMilli, String lastLogDeleteDate) throws Exception {
		// Locking on getClass() makes all instances share one lock, so two objects pointed at the
		// same file cannot interleave their load and write steps in this process.
		synchronized (getClass()) {
			
			doc = initDocument();
			// A new AppConfig element is appended on every call, even when a record with this
			// configType already exists. Calling this twice therefore leaves two LogsConfig
			// records in the file.
			Element elementB = doc.createElement("AppConfig");
			root.appendChild(elementB);
			createElement(elementB, "configType", configType);
			createElement(elementB, "lastLogDeleteInMilli", lastLogDeleteInMilli);
			createElement(elementB, "lastLogDeleteDate", lastLogDeleteDate);
			// lastUpdatedTime is set here, at write time, from Utils.currentTimeInReadFormat and
			// not from any argument.
			createElement(elementB, "lastUpdatedTime", Utils.currentTimeInReadFormat());

			close();
		}
	}

	/**
	 * This will Serialise the Notification Data in to the config file
	 * @param configType
	 * @param lastNotificationDate
	 * @param lastNotificationDateInmilli
	 * @param userName
	 * @throws Exception
	 */
	public void serializeNotificationData(String configType, String lastNotificationDate, String lastNotificationDateInmilli, String userName) throws Exception {
		
		synchronized (getClass()) {
			
			// A notification record carries UserName but no lastUpdatedTime, so getConfigModel
			// leaves that field null for it.
			doc = initDocument();
			Element elementB = doc.createElement("AppConfig");
			root.appendChild(elementB);
			createElement(elementB, "configType", configType);
			createElement(elementB, "UserName", userName);
			createElement(elementB, "lastNotificationDate", lastNotificationDate);
			createElement(elementB, "lastNotificationDateInMilli", lastNotificationDateInmilli);
			close();
		}
	}

	
	
	/**
	 * Method is used to update the log fields with particular value 
	 * @param lastLogDeleteInMilli
	 * @param lastLogDeleteDate
	 * @return
	 * @throws Exception
	 */
	public boolean updateLogProperties(String lastLogDeleteInMilli, String lastLogDeleteDate)  throws Exception {
		synchronized (getClass()) {
			doc = initDocument();

			// The predicate compares the text of a configType child, so every record whose
			// configType is LogsConfig is selected and updated, not only the first.
			String expression = "/ApplicateAppsData/AppConfig[configType='LogsConfig']";
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) 
			{
				Node n = nodeList.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) 
				{
					NodeList cNodeList = n.getChildNodes();
					for (int j = 0; j < cNodeList.getLength(); j++) 
					{
						Node n1 = cNodeList.item(j);
						if("lastLogDeleteInMilli".equalsIgnoreCase(n1.getNodeName())) 
						{
							// Setting the value of the first child replaces the text node that
							// createElement put under the element.
							n1.getChildNodes().item(0).setNodeValue(lastLogDeleteInMilli);
						} 
						else if("lastLogDeleteDate".equalsIgnoreCase(n1.getNodeName())) 
						{
							n1.getChildNodes().item(0).setNodeValue(lastLogDeleteDate);
						} 
						else if("lastUpdatedTime".equalsIgnoreCase(n1.getNodeName())) 
						{
							n1.getChildNodes().item(0).setNodeValue(Utils.currentTimeInReadFormat());
						} 
					}
				}
			}

			close();
		}
		// The result is true whenever no exception was thrown. When nothing matched, the file is
		// still rewritten unchanged and true is returned.
		return true;
	}

	/**
	 * This method is used to update Notification values 
	 * @param realFormatNotificationDate
	 * @param currentTimeinMilli
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public boolean updateNotificatioProperties(String realFormatNotificationDate,String currentTimeinMilli,String user) throws Exception {
		
		synchronized (getClass()) {
			doc = initDocument();
			
			// The loop matches the same child names as getACM, and names are compared ignoring
			// case, so lastnotificationdate would also match.
			String expression = "/ApplicateAppsData/AppConfig[configType='NotificationConfig']";
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) 
			{
				Node n = nodeList.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) 
				{
					NodeList cNodeList = n.getChildNodes();
					for (int j = 0; j < cNodeList.getLength(); j++) 
					{
						Node n1 = cNodeList.item(j);
						if("UserName".equalsIgnoreCase(n1.getNodeName())) 
						{
							n1.getChildNodes().item(0).setNodeValue(user);
						} 
						else if("lastNotificationDate".equalsIgnoreCase(n1.getNodeName())) 
						{
							n1.getChildNodes().item(0).setNodeValue(realFormatNotificationDate);
						} 
						else if("lastNotificationDateInMilli".equalsIgnoreCase(n1.getNodeName())) 
						{
							n1.getChildNodes().item(0).setNodeValue(currentTimeinMilli);
						} 
					}
				}
			}

			close();
		}
		return true;
	}

	/**
	 * return the ConfigType mode from xml file
	 * @param configType
	 * @return
	 * @throws Exception
	 */
	public AppConfigModel getConfigModel(String configType) throws Exception 
	{
		// The value stays null when no record matches, because the loop never runs.
		AppConfigModel acm = null;
		synchronized (getClass()) {
			
			doc = initDocument();

			// The configType value is placed inside single quotes in the XPath string.
			String expression = "/ApplicateAppsData/AppConfig[configType='"+configType+"']";
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			if(nodeList != null)
			{
				// Each match overwrites acm, so with duplicate records the last one in document
				// order is returned. For example, two LogsConfig records written by serializeData
				// yield the second.
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node n = nodeList.item(i);
					acm = getACM(n);
				}
			}
			else
			acm = null;
		}
		return acm;
	}

	
	/**
	 * Iterate the ConfigType nodes and prepoulate with model class matching NodeValues
	 * @param n
	 * @return
	 */
	private AppConfigModel getACM(Node n) {
		// A node that is not an element, or a child name not listed here, leaves the matching
		// fields null. Child names are matched ignoring case.
		AppConfigModel am = new AppConfigModel();
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			NodeList cNodeList = n.getChildNodes();
			for (int j = 0; j < cNodeList.getLength(); j++) {
				Node n1 = cNodeList.item(j);
				if("configType".equalsIgnoreCase(n1.getNodeName())) {
					am.setConfigType(n1.getChildNodes().item(0).getNodeValue());
				} else if("lastLogDeleteInMilli".equalsIgnoreCase(n1.getNodeName())) {
					am.setLastLogDeleteInMilli(n1.getChildNodes().item(0).getNodeValue());
				} else if("lastLogDeleteDate".equalsIgnoreCase(n1.getNodeName())) {
					am.setLastLogDeleteDate(n1.getChildNodes().item(0).getNodeValue());
				} else if("lastUpdatedTime".equalsIgnoreCase(n1.getNodeName())) {
					am.setLastUpdatedTime(n1.getChildNodes().item(0).getNodeValue());
				} else if("UserName".equalsIgnoreCase(n1.getNodeName())) {
					am.setUserName(n1.getChildNodes().item(0).getNodeValue());
				} else if("lastNotificationDate".equalsIgnoreCase(n1.getNodeName())) {
					am.setLastNotificationDate(n1.getChildNodes().item(0).getNodeValue());
				} else if("lastNotificationDateInMilli".equalsIgnoreCase(n1.getNodeName())) {
					am.setLastNotificationDateInMilli(n1.getChildNodes().item(0).getNodeValue());
				} 
			}
		}
		return am;
	}
	
	/**
	 * Holds the values read from the config file
	 */
	public static class AppConfigModel {
		/**
		 * All values are kept as the strings stored in the file; the InMilli fields are not parsed
		 * into numbers.
		 */
		private String configType;
		private String userName;
		private String lastLogDeleteInMilli;
		private String lastNotificationDateInMilli;
		private String lastNotificationDate;
		private String lastLogDeleteDate;
		private String lastUpdatedTime;
		
		public String getLastNotificationDate() {
			return lastNotificationDate;
		}

		public void setLastNotificationDate(String lastNotificationDate) {
			this.lastNotificationDate = lastNotificationDate;
		}

		public String getLastNotificationDateInMilli() {
			return lastNotificationDateInMilli;
		}

		public void setLastNotificationDateInMilli(String lastNotificationDateInMilli) {
			this.lastNotificationDateInMilli = lastNotificationDateInMilli;
		}

		public String getConfigType() {
			return configType;
		}
		public void setConfigType(String configType) {
			this.configType = configType;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getLastLogDeleteInMilli() {
			return lastLogDeleteInMilli;
		}
		public void setLastLogDeleteInMilli(String lastLogDeleteInMilli) {
			this.lastLogDeleteInMilli = lastLogDeleteInMilli;
		}
		public String getLastLogDeleteDate() {
			return lastLogDeleteDate;
		}
		public void setLastLogDeleteDate(String lastLogDeleteDate) {
			this.lastLogDeleteDate = lastLogDeleteDate;
		}
		public String getLastUpdatedTime() {
			return lastUpdatedTime;
		}
		public void setLastUpdatedTime(String lastUpdatedTime) {
			this.lastUpdatedTime = lastUpdatedTime;
		}
		
	}

}
