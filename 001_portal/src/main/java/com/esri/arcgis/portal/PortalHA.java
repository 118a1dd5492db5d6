package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.KeyGen;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.PostgresUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.util.TemplateEditor;
import com.esri.arcgis.portal.util.TomcatUtil;
import com.esri.arcgis.portal.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance per configuration run; the static helpers do the option checks and host-name
 * handling that main needs before an instance exists.
 */
public class PortalHA
{
	/**
	 * These key, file, folder and mode constants are assigned once in the static initializer at
	 * the end of the class; main compares the four mode values with ==, which works because mode
	 * is always assigned from these same fields.
	 */
	private static final String configFileName;
	private static final String webAppConfigFileName;
	private static final String webXmlFileName;
	private static final String dataDirKey;
	private static final String dbDirKey;
	private static final String contentDirKey;
	private static final String indexDirKey;
	private static final String defaultDbDirName;
	private static final String defaultContentDirName;
	private static final String defaultIndexDirName;
	private static final String itemsFolderName;
	private static final String connectionFileName;
	/**
	 * Port probed with a raw socket and a JDBC login on the primary and local machines; the port
	 * passed to the database stop calls comes from AdminProperties instead.
	 */
	private static final int postgresPort = 7654;
	/**
	 * Fallbacks used by getHttpPort and getHttpsPort when the portal properties file lacks the
	 * port key or leaves it empty.
	 */
	private static final int defaultHttpPort = 80;
	private static final int defaultHttpsPort = 443;
	private static final String haParentDirName;
	private static final String templateSubDirName;
	private static final String haConfigDirName;
	private static final String configMarkerKey;
	private static final String httpPortKey;
	private static final String httpsPortKey;
	private static final String primaryConfigKey;
	private static final String privatePortalUrlKey;
	private static final String reservedKey;
	private static final String scriptName;
	private static final String createMode;
	private static final String joinMode;
	private static final String statusMode;
	private static final String deleteMode;
	/**
	 * Shared by create and join: create encrypts the database password and guard values before
	 * writing them to the HA file, and join and the database step decrypt them again with the same
	 * instance.
	 */
	private static final Cryptographer cryptographer;
	
	/**
	 * Created in the static initializer; main attaches the file handler and turns off parent
	 * handlers so log records go only to that file and not to the console.
	 */
	private static Logger logger;
	private static FileHandler logFileHandler;		
	/**
	 * Lower-cased fully qualified name of this machine, set at the start of main (or on demand in
	 * validateMachineNames); every node-list comparison and the primary name written in create
	 * mode use it.
	 */
	private static String localHostName;

	/**
	 * May name several servers; openConnection splits it and tries each in turn, and isHaEnabled
	 * treats more than one server as a sign that HA is already configured.
	 */
	private String jdbcUrls = null;
	private String jdbcDriverClass = null;

	/**
	 * Local database login read from the config store; create mode stores these in the HA file and
	 * join mode requires the HA file's values to match them.
	 */
	private String dbUser = null;
	private String dbPassword = null;
	/**
	 * Kept after construction so updateJdbcUrl can put the new multi-server URL into it and write
	 * it back to disk.
	 */
	private ConfigStoreConnection configStoreConnection = null;
	/**
	 * dataDir is required; the other three folders fall back to fixed subfolders of it when the
	 * properties file has no entry for them.
	 */
	private String dataDir = null;
	private String dbDir = null;
	private String indexDir = null;
	private String contentDir = null;
	
	/**
	 * Set only in loadHAConfigProperties after the web and database servers are found running,
	 * then passed to editWebAdaptor at the end of updateHAConfig.
	 */
	private String lbHost = null;
	private String lbIp = null;
	private String lbUrl = null;
	/**
	 * In create mode these hold JSON read from the config store and saved into the HA file; in
	 * join mode they are read back from that file and pushed into this machine through
	 * updateTokenConfig and updateWebAdaptorConfig.
	 */
	private String webAdaptorConfigJson = null;
	private String tokenConfigJson = null;
	
	/**
	 * Fails with SiteNotInitializedException when no config store connection can be obtained, so
	 * an instance is only built on a machine whose portal site is already set up.
	 */
	public PortalHA()
	throws Exception
	{
		// Any failure here is swallowed on purpose so the null check below reports the site as not
		// initialized instead of surfacing the underlying error.
		try 
		{
			configStoreConnection = ConfigStoreFactory.getConfigStoreConnection();
		} catch (Exception e) {
		}
		
		if (configStoreConnection == null)
			throw new SiteNotInitializedException(AdminLogCode.SITE_NOT_INITIALIZED);
		
		// These four values are read once and reused by openConnection, validateJoinCredentials
		// and the HA file written in create mode.
		jdbcUrls = configStoreConnection.getString(stringTable[6]);
		jdbcDriverClass = configStoreConnection.getString(stringTable[50]);
	  	dbUser = configStoreConnection.getString(stringTable[49]);
		dbPassword = configStoreConnection.getString(stringTable[48]);	
		
		String configPath =  (PathFinder.getConfigDir() + File.separator + configFileName);
		PropertiesConfiguration config = new PropertiesConfiguration(configPath);
		
		// When both keys are present, a backup of the portal properties file is kept in the HA
		// template folder; the copy is skipped once it exists, so later runs never overwrite the
		// first saved version.
		if (config.containsKey(primaryConfigKey) && config.containsKey(configMarkerKey)) 
		{
			String haDirectory = (PathFinder.getPortalHomeDir() + haParentDirName + File.separator + templateSubDirName + File.separator + File.separator + haConfigDirName);
			File dir = new File(haDirectory);
			
			if (!dir.exists())
				dir.mkdir();
			
		    String targetPath = haDirectory + File.separator + configFileName;
			File haconfigFile = new File(targetPath);
			
			if (!haconfigFile.exists())
				FileUtil.copyFile(configPath, targetPath, false);
		}	
		
		// readProperty with required set throws PortalHAException if the data folder key is
		// missing, so construction fails before any folder is derived from it.
		dataDir = readProperty(configPath, dataDirKey, true);

		// Each optional folder defaults to a child of dataDir; for example, with no content key
		// the content folder becomes dataDir followed by the separator and defaultContentDirName.
		contentDir = 	readProperty(configPath, contentDirKey, false);
		
		if (contentDir == null)
			contentDir = dataDir + File.separator + defaultContentDirName;

		dbDir = 		readProperty(configPath, dbDirKey, false);
		
		if (dbDir == null)
			dbDir = dataDir + File.separator + defaultDbDirName;

		indexDir = 		readProperty(configPath, indexDirKey, false);
		
		if (indexDir == null)
			indexDir = dataDir + File.separator + defaultIndexDirName;
	}
	
	///////////////////////////////////////////main method/////////////////////////////////////////
	public static void main(String[] args)
	throws Exception
	{
		// Snapshot of the shared static counter read from SiteCreationException; the exit and
		// return paths below test it.
		int counter = SiteCreationException.counter;
		String mode = null;
		String action = null;
		String sharedContentFolder = "";
		String lbUrl = "";
		String otherMachines = "";
		String privatePortalUrl = "";
		int numOptions = 0;
		
		//mute current JDK Logger
		Logger.getLogger("").setLevel(Level.OFF);
		
		//initialize own Logger
		logFileHandler = new FileHandler(PortalHA.class.getName() + stringTable[94], true);
		// The handler was just created in append mode with a name derived from the class name, so
		// repeated runs add to the same log file in the working directory.
		logger.addHandler(logFileHandler);
		logger.setLevel(Level.ALL);
		logger.setUseParentHandlers(false);//prevent JDK root logger to write into Server console
		SimpleFormatter formatter = new SimpleFormatter();
		logFileHandler.setFormatter(formatter);
		
		
		// Resolved before any option handling because the validation and host-list helpers called
		// below compare against it.
		localHostName = IPUtil.getFQLocalHost().toLowerCase();
		
		CommandLineParser parser = new GnuParser();
		
		// Nine options are registered: two flags pick create or join, four take values (shared
		// folder, load balancer URL, private portal URL, other machines), and three flags ask for
		// status, delete or help.
		Options options = new Options();

		options.addOption("", stringTable[79], false, stringTable[83]);
		options.addOption("", stringTable[80], false, stringTable[102]);
		options.addOption(stringTable[77], defaultContentDirName, true, stringTable[85]);
		options.addOption(stringTable[97], stringTable[100], true, stringTable[86]);
		options.addOption(stringTable[88], stringTable[95], true, stringTable[87]);
		options.addOption(stringTable[101], stringTable[93], true, stringTable[90]);
		options.addOption("", stringTable[81], false, stringTable[78]);
		options.addOption("", stringTable[96], false, stringTable[92]);
		options.addOption("", stringTable[91], false, stringTable[84]);

		try
		{
			// Parsing happens before the argument-count check; an unknown or malformed option
			// raises a parse exception that the outer catch prints before exiting with -1.
			CommandLine cmd = parser.parse( options, args );
			
			if (args.length < 1)
			{
				printUsage();
				return;
			}
				
			// One scanner on standard input is shared by every prompt and confirmation below and
			// closed on each exit path.
			Scanner cmdIn = new Scanner(System.in);
			
			// Create and join are mutually exclusive: join is accepted only when create was not
			// already chosen, otherwise the parameters are reported invalid.
			if (cmd.hasOption(""))
				mode = createMode;
			
			if (cmd.hasOption(""))
			{
				if (mode == null)
				{
					mode = joinMode;
				}
				else if (mode == createMode ) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
			}
			
			// Each value option counts toward numOptions; the shared folder is allowed with either
			// mode, while the load balancer, private URL and machine options require create mode.
			// numOptions later stops them being mixed with status or delete.
			if (cmd.hasOption(stringTable[77]))
			{
				if (mode == null) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
				
				numOptions++;
				sharedContentFolder = cmd.getOptionValue(stringTable[77]);
				if (counter != 0) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
			}
			
			if (cmd.hasOption(stringTable[97]))
			{
				if (mode != createMode) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
				
				numOptions++;
				lbUrl = cmd.getOptionValue(stringTable[97]);
				if (counter != 0) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
			}
			
			if (cmd.hasOption(stringTable[88])) 
			{
				if (mode != createMode) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
					
				numOptions++;
				privatePortalUrl = cmd.getOptionValue(stringTable[88]);
				if (counter != 0) { 
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
			}
			
			if (cmd.hasOption(stringTable[101])) {
				if (mode != createMode) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
					
				numOptions++;
				otherMachines = cmd.getOptionValue(stringTable[101]);
				if (counter != 0) { 
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
			}
			
			// Status is valid only with no mode and no value option; delete additionally refuses
			// to run alongside status, and help below is accepted only when nothing else was
			// given.
			if (cmd.hasOption("")) 
			{
				if (mode != null || numOptions != 0) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
					
				action = statusMode;
			}
			
			if (cmd.hasOption("")) 
			{
				if (mode != null || numOptions != 0 || action != null) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}

				action = deleteMode;
				if (counter != 0) {
					printInvalidParameters(args);
					cmdIn.close();
					return;
				}
			}
			
			if (cmd.hasOption("")) 
			{
				if (mode == null && numOptions == 0 && action == null) {
					printUsage();
					if (counter != 0)
						printInvalidParameters(args);
				} else {
					printInvalidParameters(args);
				}
				
				cmdIn.close();
				return;
			}
			
			// Create or join path, taken only when a mode was chosen and no status or delete
			// action was requested.
			if (mode != null && action == null) 
			{
				if (mode == createMode) 
				{
					System.out.println(Messages.INIT_CREATE_SITE.getMessage(localHostName));
					System.out.println(Messages.INIT_CREATE_SITE_NOTE.getMessage());
					System.out.println();

					// In create mode each value missing from the command line is prompted for, and
					// each is checked straight after it is obtained: folder, load balancer URL,
					// private URL, then machine names, so the first bad value stops the run.
					if (sharedContentFolder.equalsIgnoreCase(""))	//prompt for sharedContentFolder if not provided
						sharedContentFolder = promptValue(cmdIn, sharedContentFolder, Messages.INPUT_SHARED_CONTENT_FOLDER.getMessage());
	
					//validate sharedContentFolder
					validateContentFolder(sharedContentFolder);
					
					if (lbUrl.equalsIgnoreCase(""))	//prompt for loadbalancer URL if not provided
						lbUrl = promptValue(cmdIn, lbUrl, Messages.INPUT_LOADBALANCER_URL.getMessage());
					
					checkUrlAlive(lbUrl, Messages.INVALID_LOADBALANCER_URL.getMessage(lbUrl), Messages.LOADBALANCER_URL_NOT_REARCHABLE.getMessage(lbUrl));
					
					if (privatePortalUrl.equalsIgnoreCase(""))	//prompt for private portal URL if not provided
						privatePortalUrl = promptValue(cmdIn, privatePortalUrl, Messages.INPUT_PRIVATE_PORTAL_URL.getMessage());
					

					checkUrlAlive(privatePortalUrl, Messages.INVALID_PRIVATE_PORTAL_URL.getMessage(privatePortalUrl), Messages.PRIVATE_PORTAL_URL_NOT_REARCHABLE.getMessage(privatePortalUrl));
					
					if (otherMachines.equalsIgnoreCase(""))	//prompt for other nodes if not provided
						otherMachines = promptValue(cmdIn, otherMachines, Messages.INPUT_OTHER_MACHINES_NAMES.getMessage());
					
					validateMachineNames(otherMachines, mode);

					String portalDataDir = sharedContentFolder + File.separator + itemsFolderName + File.separator + stringTable[98];
					String monitoringConfigFile = portalDataDir + File.separator + stringTable[4];
					
					// When the shared folder already holds site files, creation is refused if
					// another host is the recorded primary (the user is told to join) or if this
					// host is primary and HA is already enabled; if this host is primary without
					// HA, the run goes on and rewrites the files.
					if (hasSiteFiles(portalDataDir)) 
					{
						//Get primary machine name and check if it is local machine
						PropertiesConfiguration config = new PropertiesConfiguration(new File(monitoringConfigFile));
						String primaryMachine = config.getString(stringTable[5]);
						
						if (!IPUtil.isHostIdentical(primaryMachine, localHostName)) 
						{
							System.out.println(Messages.CREATE_SITE_ALREADY_EXISTS_JOIN.getMessage(localHostName));
							System.exit(-1);
						} 
						else if (isHaEnabled()) 
						{
							System.out.println(Messages.CREATE_SITE_ALREADY_EXISTS_STATUS.getMessage());
							System.exit(-1);
							
							if (counter != 0) {
								System.out.println(Messages.CREATE_SITE_ALREADY_EXISTS_JOIN.getMessage(localHostName));
								System.exit(-1);
							}
						}
					}
				} 
				
				// Join mode prompts only for the shared folder; the URLs and machine names come
				// from the HA file left in that folder by the primary, and the URLs are checked
				// for reachability again from this machine.
				if (mode == joinMode) 
				{
					System.out.println(Messages.INIT_JOIN_SITE.getMessage(localHostName));
					System.out.println();
	
					if (sharedContentFolder.equalsIgnoreCase(""))	//prompt for sharedContentFolder if not provided
						sharedContentFolder = promptValue(cmdIn, sharedContentFolder, Messages.INPUT_SHARED_CONTENT_FOLDER.getMessage());
					
					validateContentFolder(sharedContentFolder);
					
					String portalDataDir = sharedContentFolder + File.separator + itemsFolderName + File.separator + stringTable[98];
					
					// Joining needs existing site files; without them the site-not-found message
					// is printed and the process exits with -1.
					if (hasSiteFiles(portalDataDir)) 
					{
						String hAdminloadedProp = portalDataDir + File.separator + stringTable[3];
						HAProperties.setHaconfig(hAdminloadedProp);
						
						//Load loadbalancer URL
						lbUrl = HAProperties.getProperty(stringTable[39]);

						checkUrlAlive(lbUrl, Messages.INVALID_LOADBALANCER_URL.getMessage(lbUrl), Messages.LOADBALANCER_URL_NOT_REARCHABLE.getMessage(lbUrl));
						
						//Load private portal URL
						privatePortalUrl = HAProperties.getProperty(privatePortalUrlKey);


						checkUrlAlive(privatePortalUrl, Messages.INVALID_PRIVATE_PORTAL_URL.getMessage(privatePortalUrl), Messages.PRIVATE_PORTAL_URL_NOT_REARCHABLE.getMessage(privatePortalUrl));

						
						//load hostnames for standby machines and primary machine. Do NOT prompt for names
						String standbyMachines = HAProperties.getProperty(stringTable[10]);
						// The list of other machines shown for confirmation is the primary
						// followed by the standby names, with this machine removed by excludeHost.
						String primaryMachine = HAProperties.getProperty(stringTable[5]);

						String otherHosts;

						if (standbyMachines.isEmpty() && counter == 0)
							otherHosts = primaryMachine;
						else
							otherHosts = primaryMachine + "" + standbyMachines;
						
						//remove local machine from other machines list
						otherMachines = excludeHost(localHostName, otherHosts);
						
						if (counter != 0) {
							cmdIn.close();
							System.out.println(Messages.SITE_NOT_EXISTS.getMessage());
							System.exit(-1);	
						}
					} 
					else 
					{
						cmdIn.close();
						System.out.println(Messages.SITE_NOT_EXISTS.getMessage());
						System.exit(-1);
					}
				}

				
				// All four values are echoed before the confirmation so the user sees what was
				// prompted for, typed, or read from the HA file.
				System.out.println();
				
				System.out.println(Messages.SHARED_CONTENT_FOLDER.getMessage() + stringTable[89] + sharedContentFolder);
				System.out.println(Messages.LOADBALANCER_URL.getMessage() + stringTable[99] + lbUrl);
				System.out.println(Messages.PRIVATE_PORTAL_URL.getMessage() + stringTable[99] + privatePortalUrl);
				System.out.println(Messages.OTHER_MACHINES_NAMES.getMessage() + stringTable[89] + otherMachines);
				System.out.println();
				System.out.println(Messages.IF_CONTINUE.getMessage());
				
				// Only the accepted answers continue; any other input prints the exit message and
				// ends the process with status 0 rather than an error.
				String input = cmdIn.nextLine();
				
				boolean proceed = false;
				
				if ((input.equalsIgnoreCase("") || input.equalsIgnoreCase(stringTable[82]) || input.equalsIgnoreCase("")) && counter == 0)
					proceed = true;
				else {
					proceed = false;
					cmdIn.close();
					System.out.println(Messages.EXIT_PORTALHA.getMessage());
					System.exit(0);
				}
				
				cmdIn.close();

				if (proceed) 
				{
					System.out.println(Messages.START_PORTALHA.getMessage());
					
					// The instance is built only after confirmation, so a missing config store
					// connection surfaces here as SiteNotInitializedException, which the outer
					// catch prints before exiting with -1.
					PortalHA portalHA = new PortalHA();
					
					if (sharedContentFolder.isEmpty())
						throw new PortalHAException(Messages.SHARED_CONTENT_FOLDER_EMPTY.getMessage());

					String portalDataDir = sharedContentFolder + File.separator + itemsFolderName + File.separator + stringTable[98];
					
					// portalDataDir is the folder under the shared content folder's items
					// directory where the HA file and the node file live.
					portalHA.updateHAConfig(mode, sharedContentFolder, lbUrl, privatePortalUrl, otherMachines, portalDataDir);
					
					System.out.println(Messages.STOP_PORTALHA.getMessage());
					System.out.println(Messages.FINISH_SUCCESS_PORTALHA.getMessage());
					System.exit(0);
				}
				
				if (counter == 0)
					return;
			}
			
			// Status and delete need HA to be enabled, meaning more than one server in the stored
			// JDBC URL; their file paths come from this machine's configured content folder, not
			// from the command line.
			if (action != null && mode == null && numOptions == 0) 
			{
				if (!isHaEnabled()) 
				{
					cmdIn.close();
					System.out.println(Messages.HA_NOT_CONFIGURED.getMessage(localHostName));
					System.exit(-1);
				}

				PortalHA portalHA = new PortalHA();
				
				String portalDataDir = portalHA.contentDir;

				validateContentFolder(portalDataDir);
				
				String siteDir = portalDataDir + File.separator + itemsFolderName + File.separator + stringTable[98];
				
				String hAdminloadedProperties = siteDir + File.separator + stringTable[3];
				File haconfigFile = new File(hAdminloadedProperties);
				
				String monitoringConfigFile = siteDir + File.separator + stringTable[4];
				File nodesFile = new File(monitoringConfigFile);
				
				if (action == statusMode) 
				{
					cmdIn.close();
					
					if (hasSiteFiles(siteDir)) {
						portalHA.showHAStatus(haconfigFile, nodesFile);
						if (counter != 0) {
							System.out.println(Messages.SITE_NOT_EXISTS.getMessage(localHostName));
							System.exit(-1);
						}
					} else {
						System.out.println(Messages.SITE_NOT_EXISTS.getMessage(localHostName));
						System.exit(-1);
					}
				}
				
				// Delete asks again; on an accepted answer both site files are removed, and the
				// deleted message is shown only if neither file still exists afterward.
				if (action == deleteMode) 
				{
					System.out.println(Messages.DELETE_SITE.getMessage());
					System.out.println(Messages.IF_CONTINUE_YES_NO.getMessage());
					
					String input = cmdIn.nextLine();
					
					if (input.equalsIgnoreCase("") || input.equalsIgnoreCase(stringTable[82])) 
					{
						portalHA.deleteHASite(haconfigFile, nodesFile);
						if (counter != 0) {
							cmdIn.close();
							System.out.println(Messages.EXIT_PORTALHA.getMessage());
							System.exit(0);
						}
					} 
					else 
					{
						cmdIn.close();
						System.out.println(Messages.EXIT_PORTALHA.getMessage());
						System.exit(0);
					}
					
					if (!haconfigFile.exists() && !nodesFile.exists())
						System.out.println(Messages.SITE_DELETED.getMessage());
				}
				
				cmdIn.close();
				
				if (counter == 0)
					return;
			} 
			
			// Any combination not handled above, such as a value option with no mode, ends here
			// with the invalid-parameters message and usage text.
			printInvalidParameters(args);
			cmdIn.close();
			return;
		}
		catch(Exception e)
		{
			// Every exception from the run, including validation failures thrown as
			// PortalHAException, is reduced to its localized message and exit status -1.
			System.out.println(e.getLocalizedMessage());
			System.exit(-1);
		}
		
		return;
	}
	
	/**
	 * Opens its own config store connection because it is called from static code before any
	 * instance exists; one server in the URL means a single machine, more than one means HA is set
	 * up.
	 */
	private static boolean isHaEnabled()
	throws Exception
	{
		ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
		String jdbcUrls = connection.getString(stringTable[6]);
		List<String> servers = Util.splitJDBCUrlsIntoServers(jdbcUrls);
		
		if (servers.size() > 1)
			return true;
		else
			return false;
	}
	
	/**
	 * A site counts as present only when the folder exists, both the HA file and the node file are
	 * regular files, and the node file names a primary; a missing folder returns false without
	 * touching either file.
	 */
	private static boolean hasSiteFiles(String siteFolder)
	throws Exception
	{
		boolean hasFilePresent = false;
		
		File portalDataDir = new File(siteFolder);
		if (!portalDataDir.exists()) {
			return false;
		} 
		
		String monitoringConfigFile = siteFolder + File.separator + stringTable[4];
		File nodesFile = new File(monitoringConfigFile);
		String hAdminConfigFile = siteFolder + File.separator + stringTable[3];

		File configFile = new File(hAdminConfigFile);
		
		if (configFile.exists() && configFile.isFile() && nodesFile.exists() && nodesFile.isFile()) 
		{
			PropertiesConfiguration nodeproperties = new PropertiesConfiguration(nodesFile);
			if (nodeproperties.containsKey(stringTable[5]))
				hasFilePresent = true;
		}
		
		return hasFilePresent;
	}
	
	/**
	 * Loads the whole file on each call; a load failure becomes PortalException with the cause
	 * message, a missing required key becomes PortalHAException, and a missing optional key
	 * returns null. Errors while closing the stream are ignored.
	 */
	private String readProperty(String path, String key, boolean required) 
	{
		  FileInputStream fin = null;
		  Properties p = new Properties();
		  
		  try {	    
			fin = new FileInputStream(path);
			p.load(fin);
		  } catch ( Exception e ) {
			  throw new PortalException( e.getLocalizedMessage() );
		  }
	
		  // check if property is available
		  if( !p.containsKey(key) && required )
		  {
			  try { fin.close();
			  } catch ( Exception e3 ) { }
			  throw new PortalHAException(Messages.PROPERTY_NOT_FOUND.getMessage(key, path));
		  }
	
		  //close stream
		  if (fin != null)
		  {
			  try { fin.close();
			  } catch ( Exception e3 ) { }
		  }
	
		  return p.getProperty(key);
	}
	
	/**
	 * A missing or empty key gives the default 80; a value that is not a number throws
	 * NumberFormatException from parseInt.
	 */
	private int getHttpPort(String path) 
	{
		String value = readProperty(path, httpPortKey, false);
		
		if (value != null && !value.equals(""))
			return Integer.parseInt(value);
		
		return defaultHttpPort;
	}
	
	/**
	 * Same rule as getHttpPort, with 443 as the default.
	 */
	private int getHttpsPort(String path) 
	{
		String value = readProperty(path, httpsPortKey, false);
		
		if (value != null && !value.equals(""))
			return Integer.parseInt(value);
		
		return defaultHttpsPort;
	}
	
	/**
	 * First of the updateHAConfig steps; it fixes the load balancer fields and the JSON strings
	 * that later steps depend on, and in create mode it produces the HA file that every later
	 * HAProperties lookup reads.
	 */
	public void loadHAConfigProperties(String mode, String contentDir, String lbURL, String privatePortalURL, String nodes, String portalHADir)
	throws Exception
	{
		// mkdir creates only the last folder level; validateContentFolder has already required
		// that its parent, the items folder, exists.
		File portalDataFolder = new File(portalHADir);
		
		if (!portalDataFolder.exists())
			portalDataFolder.mkdir();

		String hAdminConfigFile = portalHADir + File.separator + stringTable[3];
		String monitoringConfigFile = portalHADir + File.separator + stringTable[4];		
		File nodesFile = new File(monitoringConfigFile);
		
		//Check if portal and database server is running
		System.out.println(Messages.CHECK_PORTAL_RUN.getMessage());
		
		// Both the web server and the local database must be running, because later steps talk to
		// the site manager and the database; otherwise the run fails with PORTAL_NOT_RUN before
		// anything is written.
		if (TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir()) && PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, postgresPort)) 
		{
			lbUrl = lbURL;
			lbHost = HttpUtil.getHost(lbUrl);
			lbIp = IPUtil.getIPFromHost(lbHost);
		} 
		else 
		{
			throw new PortalHAException(Messages.PORTAL_NOT_RUN.getMessage(localHostName));
		}
		
		// Create writes a new HA file that replaces any earlier one, holding the content folder,
		// database user, encrypted password, both URLs, the trimmed node list and this host as
		// primary.
		if (mode.equalsIgnoreCase(createMode)) 
		{
			PropertiesConfiguration config = new PropertiesConfiguration();
			
			config.setProperty(stringTable[41], contentDir);
			config.setProperty(stringTable[57], dbUser);
			config.setProperty(stringTable[54], cryptographer.encrypt(dbPassword));
			config.setProperty(stringTable[39], lbURL);
			config.setProperty(privatePortalUrlKey, privatePortalURL);
			config.setProperty(stringTable[10], nodes.trim());
			config.setProperty(stringTable[5], localHostName);
			config.save(hAdminConfigFile);
			
			// Pointing HAProperties at the new file here makes it the source for
			// configureIndexService, configureDatabase and updateJdbcUrl later in the run.
			HAProperties.setHaconfig(hAdminConfigFile);
			
			//Load web adapter configuration
			ConfigStore configStore = null;
			try {
				configStore = ConfigStoreFactory.getConfigStore();
			} catch (Exception e) {
				throw new PortalHAException(e.getLocalizedMessage());
			}
			webAdaptorConfigJson = (configStore.getWebAdaptorConfig()).toString();
			
			//Load token configuration
			String prefix = stringTable[55];
			// A shared key that starts with the prefix is stored encrypted; the prefix is stripped
			// and the rest decrypted so the token JSON saved for joining machines holds the usable
			// key.
			TokenConfig tokenConfig = configStore.getTokenConfig();
			String sharedKey = tokenConfig.getSharedKey();
			if(sharedKey.startsWith(prefix)){
				String encryptedKey = sharedKey.substring(prefix.length());
				String sharedKeydecrypted = new Cryptographer().decrypt(encryptedKey);
				tokenConfig.put(stringTable[51], sharedKeydecrypted);
			}
			tokenConfigJson = tokenConfig.toString();
			
			//write keys into config file
			PropertiesConfiguration hAdminconfig = new PropertiesConfiguration(hAdminConfigFile);
			
			// Each value below is added only when its key is absent, so keys generated on an
			// earlier run are not replaced.
			if (!hAdminconfig.containsKey(stringTable[56]))
				hAdminconfig.setProperty(stringTable[56], tokenConfigJson);
			
			if (!hAdminconfig.containsKey(stringTable[61]))
				hAdminconfig.setProperty(stringTable[61], webAdaptorConfigJson);
			
			// The key identifier combines a fixed prefix with the current time in milliseconds; it
			// is written with a random AES key and a flag set to false, which configureDatabase
			// reads to choose between encrypting and decrypting that key.
			if (!hAdminconfig.containsKey(stringTable[53]))
			{
				String keyIdentifier = stringTable[59] + System.currentTimeMillis();
				String randomAESKey = KeyGen.generateRandomAESKey();
				hAdminconfig.setProperty(stringTable[53], keyIdentifier);
				hAdminconfig.setProperty(stringTable[62], randomAESKey);
				hAdminconfig.setProperty(stringTable[52], false);
			}
			
			// The password guard gets its own random AES key and a flag set to false;
			// configureIndexService reads that flag to decide whether the guard still needs
			// encrypting.
			if (!hAdminconfig.containsKey(stringTable[60]))
			{
				String pwdGuard = KeyGen.generateRandomAESKey();
				hAdminconfig.setProperty(stringTable[60], pwdGuard);
				
				hAdminconfig.setProperty(stringTable[58], false);
			}
			
			hAdminconfig.save();
			
			if (SiteCreationException.counter == 0)
				return;
		}
		
		// Join reads the primary and standby names from the node file and stops with -1 if this
		// host is already among them, before any credentials are checked or configuration is
		// copied.
		if (mode.equalsIgnoreCase(joinMode)) 
		{
			String primaryMachine = readMachineName(nodesFile);
			String otherNodes = readOtherNodes(nodesFile);
			String machineNames = otherNodes + "" + primaryMachine;
			
			//check if machine is already in this list
			if (isHostInList(localHostName, machineNames)) {
				System.out.println(Messages.JOIN_SITE_ALREADY_CONFIGURED.getMessage(localHostName));
				System.exit(-1);
			}
			
			// Ensures this machine uses the same database login as the primary before the
			// primary's token and web adaptor settings are taken over.
			validateJoinCredentials(hAdminConfigFile);
			
			//Load web adapter configuration
			HAProperties.setHaconfig(hAdminConfigFile);
			webAdaptorConfigJson = HAProperties.getProperty(stringTable[61]);
			
			//Load token configuration
			tokenConfigJson = HAProperties.getProperty(stringTable[56]);
		}
	}
	
	/**
	 * The primary key must hold exactly one name: more than one part after splitting throws, and
	 * so does an empty first part, which is what splitting an empty value yields. A missing node
	 * file throws PortalHAException.
	 */
	private String readMachineName(File nodesFile)
	throws Exception
	{
		String hostName = null;
		
		if (nodesFile.exists())
		{
			String val = readProperty(nodesFile.getAbsolutePath(), stringTable[5], true);
			String[] values = val.split(stringTable[0]);
			
			if (values.length > 1) {
				throw new Exception(stringTable[73]);
			} 
			else 
			{
				if (!values[0].isEmpty())
					hostName = values[0].trim();
				else {
					throw new Exception(stringTable[74]);
				}
			}
		} 
		else 
		{
			throw new PortalHAException(Messages.FILE_NOT_FOUND.getMessage(nodesFile.getAbsolutePath()));
		}
		
		return hostName;
	}
	
	/**
	 * Returns the standby list as stored, without normalizing it, or null when the node file is
	 * missing; a primary that also appears in the standby list is rejected. readProperty requires
	 * the key, so a node file without it throws.
	 */
	private String readOtherNodes(File nodesFile)
	throws Exception
	{
		String otherNodes = null;
		
		if (nodesFile.exists())
		{
			String primaryMachine = readMachineName(nodesFile);
			otherNodes = readProperty(nodesFile.getAbsolutePath(), stringTable[10], true);
			if (isHostInList(primaryMachine, otherNodes)) {
				throw new PortalHAException(Messages.CREATE_SITE_MACHINE_IN_LIST.getMessage(primaryMachine, otherNodes));
			}
		}
		
		return otherNodes;
	}
	
	/**
	 * Prints the primary and each standby, marking this machine, then compares the HA file's lists
	 * with the node file to report standbys that never joined, and finally waits briefly to see
	 * whether the primary database answers.
	 */
	public void showHAStatus(File haconfigFile, File nodesFile)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		String primaryMachine = readMachineName(nodesFile);

		if (!primaryMachine.isEmpty()) 
		{	
			//if primary machine is local machine show it
			if (IPUtil.isHostIdentical(localHostName, primaryMachine)) {
				System.out.println(Messages.HA_PRIMARYDB_THIS.getMessage(primaryMachine));
				
				if (counter != 0)
					System.out.println(Messages.HA_PRIMARYDB.getMessage(primaryMachine));
			} 
			else 
			{
				System.out.println(Messages.HA_PRIMARYDB.getMessage(primaryMachine));
			}
		}
		
		String otherNodes = readOtherNodes(nodesFile);
		
		if (!otherNodes.isEmpty()) 
		{
			String[] standbyMachines = otherNodes.split(stringTable[0]);

			for (String standbyMachine : standbyMachines)
			{
				if (IPUtil.isHostIdentical(localHostName, standbyMachine)) {
					System.out.println(Messages.HA_STANDBY_THIS.getMessage(localHostName));
					if (counter != 0)
						System.out.println(Messages.HA_STANDBY.getMessage(standbyMachine));
				} else {
					System.out.println(Messages.HA_STANDBY.getMessage(standbyMachine));
				}
				if (counter != 0)
					break;
			}
		}
		
		// machineNames holds every host in the node file; a host listed in the HA file but missing
		// from it is reported below as a standby whose database is down.
		String machineNames = otherNodes + "" + primaryMachine;
		
		HAProperties.setHaconfig(haconfigFile.getAbsolutePath());
		String standbyMachines = HAProperties.getProperty(stringTable[10]);
		String machineName = HAProperties.getProperty(stringTable[5]);
		String allStandbyMachines = standbyMachines;
		
		// The HA file's primary is added to the checked names only when it differs from the node
		// file's primary, so a primary that changed between the two files is also reported.
		if (!IPUtil.isHostIdentical(primaryMachine, machineName))
			allStandbyMachines += "" + machineName;
		
		for (String standbyMachine : allStandbyMachines.split(stringTable[0])) 
		{
			if (!isHostInList(standbyMachine, machineNames))
				System.out.println(Messages.JOIN_SITE_STANDBYDB_DOWN.getMessage(standbyMachine));

			if (counter != 0)
				break;
		}
		
		//Check if at least primary database is up and running
		long timeoutAt = (System.currentTimeMillis() + 5000);
		// Polls every 500 ms for about five seconds; once that time has passed it prints that the
		// primary database is down and returns without throwing, so status still ends normally.
		while (!isDbServerRunning(primaryMachine, postgresPort)) 
		{
			if (System.currentTimeMillis() > timeoutAt) {
				System.out.println(Messages.JOIN_SITE_PRIMARYDB_DOWN.getMessage(primaryMachine));
				if (counter == 0)
					return;
			}
			
			Thread.sleep(500);
			if (counter != 0)
				break;
			
		}
	}
	
	/**
	 * File.delete results are not checked here; main tests afterward whether both files are gone
	 * before printing the deleted message.
	 */
	public void deleteHASite(File haconfigFile, File nodesFile)
	throws Exception
	{
		if (haconfigFile.exists())
			haconfigFile.delete();
		
		if (nodesFile.exists())
			nodesFile.delete();
	}
	
	/**
	 * Lets a user edit the five main HA keys by hand: on Windows through console prompts that show
	 * current values as defaults, elsewhere through a Swing dialog with prefilled fields. Either
	 * way a new file with only those five keys replaces the old one.
	 */
	private static void editHaConfigFile(String haConfigPath) 
	throws Exception
	{
		File hconfigFile = new File(haConfigPath);
		
		File portalDataDir = hconfigFile.getParentFile();
		
		// The parent folder must exist and be writable, because the save below replaces the whole
		// file.
		if (portalDataDir == null || !FileUtil.canWrite(portalDataDir.getAbsolutePath()))	//validate if folder has write access
			throw new Exception(stringTable[32] + haConfigPath);
		
		if (OSUtil.isWindows())
		{
			String sharedContentFolder = "";
			String mainMachine = "";
			String standbyMachines = "";
			String loadBalancer = "";
			String privatePortalUrl = "";
			
			if (hconfigFile.exists() && hconfigFile.isFile()) {
				HAProperties.setHaconfig(haConfigPath);
				PropertiesConfiguration config2 = new PropertiesConfiguration(haConfigPath);
				if (config2.containsKey(stringTable[41]))
					sharedContentFolder = HAProperties.getProperty(stringTable[41]);
				if (config2.containsKey(stringTable[5]))
					mainMachine = HAProperties.getProperty(stringTable[5]);
				if (config2.containsKey(stringTable[10]))
					standbyMachines = HAProperties.getProperty(stringTable[10]);
				if (config2.containsKey(stringTable[39]))
					loadBalancer = HAProperties.getProperty(stringTable[39]);
				if (config2.containsKey(stringTable[45]))
					privatePortalUrl = HAProperties.getProperty(stringTable[45]);
			}
			
			// Each promptValue call shows the current value and asks whether to change it, so
			// pressing through keeps what the existing file held.
			Scanner cmdIn = new Scanner(System.in);

			sharedContentFolder = promptValue(cmdIn, sharedContentFolder, stringTable[34]);
			mainMachine = promptValue(cmdIn, mainMachine, stringTable[44]);
			standbyMachines = promptValue(cmdIn, standbyMachines, stringTable[47]);
			loadBalancer = promptValue(cmdIn, loadBalancer, stringTable[35]);
			privatePortalUrl = promptValue(cmdIn, privatePortalUrl, stringTable[40]);
			
			cmdIn.close();
			PropertiesConfiguration config = new PropertiesConfiguration();
			
			config.setProperty(stringTable[41], sharedContentFolder);
			config.setProperty(stringTable[5], mainMachine);
			config.setProperty(stringTable[10], standbyMachines);
			config.setProperty(stringTable[39], loadBalancer);
			config.setProperty(stringTable[45], privatePortalUrl);
			config.save(haConfigPath);
			
			if (SiteCreationException.counter == 0)
				return;
		}
		
		// The fields start empty and are filled from the existing file only for keys it contains.
		JTextField sharedContentFolder = new JTextField();
		JTextField mainMachine = new JTextField();
		JTextField standbyMachines = new JTextField();
		JTextField loadBalancer = new JTextField();
		JTextField privatePortalUrl = new JTextField();
		
		if (hconfigFile.exists() && hconfigFile.isFile()) {
			HAProperties.setHaconfig(haConfigPath);
			PropertiesConfiguration config2 = new PropertiesConfiguration(haConfigPath);
			if (config2.containsKey(stringTable[41]))
				sharedContentFolder.setText(HAProperties.getProperty(stringTable[41]));
			if (config2.containsKey(stringTable[5]))
				mainMachine.setText(HAProperties.getProperty(stringTable[5]));
			if (config2.containsKey(stringTable[10]))
				standbyMachines.setText(HAProperties.getProperty(stringTable[10]));
			if (config2.containsKey(stringTable[39]))
				loadBalancer.setText(HAProperties.getProperty(stringTable[39]));
			if (config2.containsKey(stringTable[45]))
				privatePortalUrl.setText(HAProperties.getProperty(stringTable[45]));
		}
		
		Object[] options = {stringTable[38], stringTable[33]};
		int n = JOptionPane.showOptionDialog(null, 
				new Object[] {stringTable[46], sharedContentFolder, stringTable[36], mainMachine, stringTable[31], 
						standbyMachines, stringTable[43], loadBalancer, stringTable[37], privatePortalUrl}, 
				stringTable[42], 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		
		// Only the first dialog option, index 0, saves; cancelling or closing the dialog leaves
		// the file untouched.
		if (n == 0) {
			PropertiesConfiguration config = new PropertiesConfiguration();
			
			config.setProperty(stringTable[41], sharedContentFolder.getText());
			config.setProperty(stringTable[5], mainMachine.getText());
			config.setProperty(stringTable[10], standbyMachines.getText());
			config.setProperty(stringTable[39], loadBalancer.getText());
			config.setProperty(stringTable[45], privatePortalUrl.getText());
			config.save(haConfigPath);
		}
	}
	
	private static void validateContentFolder(String sharedContentFolder)
	throws Exception
	{
		//folder must be set, exist, be writable and contain the items folder
		
		if (sharedContentFolder.isEmpty()) {
			throw new PortalHAException(Messages.SHARED_CONTENT_FOLDER_EMPTY.getMessage());
		}
		
		if (!(new File(sharedContentFolder)).exists()) {
			throw new PortalHAException(Messages.SHARED_CONTENT_FOLDER_NOT_EXISTS.getMessage(sharedContentFolder));
		}
		
		if (!FileUtil.canWrite(sharedContentFolder)) {
			throw new PortalHAException(Messages.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS.getMessage(sharedContentFolder));
		}
		
		// Callers put the site folder under this items directory, so requiring it here lets
		// loadHAConfigProperties create the site folder with a single mkdir.
		String portalDataDirItemsOfContent = sharedContentFolder + File.separator + itemsFolderName;
		if (!(new File(portalDataDirItemsOfContent)).exists() || !(new File(portalDataDirItemsOfContent)).isDirectory()) {
			throw new PortalHAException(Messages.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER.getMessage(sharedContentFolder));
		}
	}
	
	private void validateJoinCredentials(String haConfigPath)
	throws Exception
	{
		//compare loaded credentials from config file with database login credentials
		
		HAProperties.setHaconfig(haConfigPath);
		// The stored password is decrypted with the shared cryptographer; StringUtils.equals
		// treats two nulls as equal, so only a real mismatch raises JoinSiteException.
		String user = HAProperties.getProperty(stringTable[57]).trim();
		String pwd = cryptographer.decrypt(HAProperties.getProperty(stringTable[54]).trim());
		
		if (!StringUtils.equals(user, dbUser) || !StringUtils.equals(pwd, dbPassword)) {
			throw new JoinSiteException(Messages.JOIN_SITE_INVALID_CREDENTIAL.getMessage(localHostName));
		}
	}
	
	/**
	 * Checks in order that the install folder is set, exists and is writable, throwing on the
	 * first failure so the message names the exact problem.
	 */
	private void validatePortalHome() 
	throws Exception
	{
		String portalInstallFolder = PathFinder.getPortalHomeDir();
		
		if (portalInstallFolder.isEmpty()) {
			throw new PortalHAException(Messages.PORTAL_INSTALL_FOLDER_EMPTY.getMessage());
		}
		
		if (!(new File(portalInstallFolder)).exists()) {
			throw new PortalHAException(Messages.PORTAL_INSTALL_FOLDER_NOT_EXISTS.getMessage(portalInstallFolder));
		}
		
		if (!FileUtil.canWrite(portalInstallFolder)) {
			throw new PortalHAException(Messages.PORTAL_INSTALL_FOLDER_HAS_NO_WRITE_ACCESS.getMessage(portalInstallFolder));
		}
	}
	
	/**
	 * Same three ordered checks as validatePortalHome, applied to the data folder read by the
	 * constructor.
	 */
	private void validateDataFolder()
	throws Exception
	{
		if (dataDir.isEmpty()) {
			throw new PortalHAException(Messages.PORTAL_DATA_FOLDER_EMPTY.getMessage());
		}
		
		if (!(new File(dataDir)).exists()) {
			throw new PortalHAException(Messages.PORTAL_DATA_FOLDER_NOT_EXISTS.getMessage(dataDir));
		}
		
		if (!FileUtil.canWrite(dataDir)) {
			throw new PortalHAException(Messages.PORTAL_DATA_FOLDER_HAS_NO_WRITE_ACCESS.getMessage(dataDir));
		}
	}
	
	/**
	 * The syntax check runs first with a validator limited to two URL schemes, so a malformed URL
	 * fails with the invalid message and is never requested; a well-formed URL that does not
	 * answer fails with the unreachable message.
	 */
	private static void checkUrlAlive(String url, String urlNotValidMsg, String urlNotAccessbleMsg)
	throws Exception
	{
		String[] schemes = {stringTable[2], stringTable[1]};
		UrlValidator urlValidator = new UrlValidator(schemes);
		if (!urlValidator.isValid(url)) {
			throw new PortalHAException(urlNotValidMsg);
		}
		if (!HttpUtil.isURLAlive(url)) {
			throw new PortalHAException(urlNotAccessbleMsg);
		}
	}
	
	/**
	 * Rejects an empty list and a list whose first entry is empty, then applies the mode rule: in
	 * create mode this host must not be listed, in join mode it must be.
	 */
	private static void validateMachineNames(String machineNames, String mode)
	throws Exception
	{
		if (machineNames.equalsIgnoreCase("")) {
			throw new PortalHAException(Messages.OTHER_MACHINES_NAMES_EMPTY.getMessage());
		}

		String hostNames[] = machineNames.split(stringTable[0]);
		
		if (hostNames.length >= 1 && !hostNames[0].equalsIgnoreCase("")) 
		{
			// Resolved here too because this helper may run before main has set localHostName.
			if (localHostName == null)
				localHostName = IPUtil.getFQLocalHost().toLowerCase();
			
			if (mode == createMode) {
				if (isHostInList(localHostName, machineNames)) 
					throw new SiteCreationException(Messages.CREATE_SITE_MACHINE_IN_LIST.getMessage(localHostName, machineNames));
			} else if (mode == joinMode) {
				if (!isHostInList(localHostName, machineNames)) 
					throw new JoinSiteException(Messages.JOIN_SITE_MACHINE_NOT_IN_LIST.getMessage(localHostName));
			}
		} else {
			throw new PortalHAException(Messages.OTHER_MACHINES_NAMES_INVALID.getMessage(machineNames));
		}
	}
	
	/**
	 * With no current value it prints the prompt and returns the next line. With a current value
	 * it shows it and asks whether to change it: answers in the first accepted set read a new
	 * value, those in the second keep the current one, and anything else closes the scanner and
	 * throws.
	 */
	private static String promptValue(Scanner cmdIn, String value, String prompt)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		String returnValue = value;
		
		if (value.equalsIgnoreCase("")) 
		{
			System.out.println(prompt);
			
			String input = cmdIn.nextLine();
			if (input != null)
				returnValue = input;
		} 
		else 
		{
			System.out.println(stringTable[128] + prompt + stringTable[125] + value);
			System.out.println(stringTable[127]);
			
			String input = cmdIn.nextLine();
			boolean enterNewValue = false;
			if ((input.equalsIgnoreCase("") || input.equalsIgnoreCase(stringTable[82])) && counter == 0) {
				enterNewValue = true;
			} else if ((input.equalsIgnoreCase("") || input.equalsIgnoreCase(stringTable[124])) && counter == 0) {
				enterNewValue = false;
			} else {
				cmdIn.close();
				throw new Exception(stringTable[126] + input);
			}
			
			if (enterNewValue) 
			{
				System.out.println(stringTable[123] + prompt + "");
				
				input = cmdIn.nextLine();
				if (input != null)
					returnValue = input;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Records this machine as primary in the active HA file; configureDatabase calls it in create
	 * mode before setting up the database.
	 */
	private void saveLocalHostName() 
	throws Exception
	{
		HAProperties.setProperty(stringTable[5], localHostName);
	}
	
	/**
	 * Builds a list that starts with the local name and drops later entries equal to it, ignoring
	 * case; for example, a list of b, a, c with local name a yields a then b then c.
	 */
	private String mergeMachineNames(String localMachineName, String machineNames)
	{
		int counter = SiteCreationException.counter;
		
		String mergedMachineNames = null;
		
		String[] machines = machineNames.split(stringTable[0]);
		
		for (int i = 0; i < machines.length; i++) 
		{
			String value = machines[i];
			
			if (i == 0) 
			{
				if (localMachineName.equalsIgnoreCase(value)) {
					mergedMachineNames = localMachineName;
				} 
				else {
					mergedMachineNames = localMachineName + "" + value;
				}
			} 
			else 
			{
				if (!localMachineName.equalsIgnoreCase(value))
					mergedMachineNames += "" + value;
			}
			
			if (counter != 0)
				break;
		}
		
		return mergedMachineNames;
	}
	
	/**
	 * Adds this machine to the standby key of the active HA file.
	 */
	private static void addLocalHostToNodes()
	throws Exception
	{
		appendHostToProperty(localHostName, stringTable[10]);
	}
	
	/**
	 * Succeeds only when a TCP connect finishes within HttpUtil.CONNECTION_TIMEOUT; any failure
	 * counts as closed, and the socket is closed on every path.
	 */
	private boolean isPortOpen(String server, int port) 
	{
		Socket socket = new Socket();
		boolean isOpen = false;
		
		try
		{
			socket.setReuseAddress(true);
			socket.connect(new InetSocketAddress(server, port), HttpUtil.CONNECTION_TIMEOUT);
			isOpen = socket.isConnected();
		}
		catch (Exception e)
		{
			isOpen = false;
		}
		finally
		{
			try {
				socket.close();
			} catch (Exception e1) {
			}
		}
		
		return isOpen;
	}
	
	/**
	 * An open port alone is not enough: the method also performs a JDBC login with the config
	 * store credentials against a URL built from the host, the admin port and a configured
	 * database name, and logs a warning when that fails.
	 */
	private boolean isDbServerRunning(String dbServerName, int port) 
	{
		boolean isRunning = false;
		
		if (isPortOpen(dbServerName, port)) 
		{
			String dbUrl = stringTable[111] + dbServerName + "" + AdminProperties.get(stringTable[105]) + "" + AdminProperties.get(stringTable[109]);
			ConfigStoreConnection configStoreConnection = null;
			Connection connection = null;
			
			try 
			{
				try { configStoreConnection = ConfigStoreFactory.getConfigStoreConnection(); } catch (Exception ignore) { }
				// A failure to get the config store connection is ignored above, so a null
				// connection fails here and is logged as a warning, leaving the result false.
				connection = DriverManager.getConnection(dbUrl, configStoreConnection.getString(stringTable[49]), configStoreConnection.getString(stringTable[48]));		
				if (connection != null)
					isRunning = true;
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, stringTable[129] + dbServerName + "" + port + "" + e.getMessage() + "");
			}
			finally 
			{
				try { connection.close(); } catch (Exception ignore) { }
			}
		}
		
		return isRunning;
		
	}
	
	/**
	 * Waits up to 30 seconds, polling every 500 ms, for the primary's database to accept a login;
	 * a timeout or a missing node file throws JoinSiteException.
	 */
	private void waitForPrimaryDb(File nodesFile)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		if (nodesFile.exists())
		{
			String primaryMachine = readMachineName(nodesFile);
			
			long timeoutAt = (System.currentTimeMillis() + (30 * 1000));
			while (!isDbServerRunning(primaryMachine, postgresPort)) 
			{
				if ((System.currentTimeMillis() > timeoutAt))
					throw new JoinSiteException(Messages.JOIN_SITE_PRIMARYDB_DOWN.getMessage(primaryMachine));
				
				Thread.sleep(500);
				if (counter != 0)
					break;
			}
		}
		else
			throw new JoinSiteException(Messages.FILE_NOT_FOUND.getMessage(nodesFile.getAbsolutePath()));
	}
	
	
	/**
	 * Both sides are compared as resolved host names through IPUtil.isHostIdentical after
	 * normalizing the list, so short names, fully qualified names and differing case of the same
	 * host count as a match.
	 */
	private static boolean isHostInList(String hostName, String machineNames)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		boolean isInList = false;
		
		machineNames = normalizeHostNames(machineNames);
		String[] hosts = machineNames.split(stringTable[0]);
		
		for (int i = 0; i < hosts.length; i++) 
		{
			if (IPUtil.isHostIdentical(hostName, hosts[i]) || counter != 0) {
				isInList = true;

				if (counter == 0)
					break;
			} 
			
			if (counter != 0)
				break;
		}
		
		return isInList;
	}
	
	/**
	 * Returns the normalized list without any entry identical to the given host; for example,
	 * hosts a, b, c with local host b give a then c.
	 */
	private static String excludeHost(String localHostName, String machineNames)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		machineNames = normalizeHostNames(machineNames);
		String otherMachines = "";
		String[] hosts = machineNames.split(stringTable[0]);
		
		for (int i = 0; i < hosts.length; i++) 
		{
			if (!IPUtil.isHostIdentical(hosts[i], localHostName)) 
			{
				if (otherMachines == "") {
					otherMachines = hosts[i];
				} else {
					otherMachines += "" + hosts[i];
				}
			}
			
			if (counter != 0)
				break;
		}
		
		return otherMachines;
	}
	
	/**
	 * The stored list is normalized first; the presence test is String.contains on the joined
	 * text, so a name that is a substring of one already listed is not added.
	 */
	private static void appendHostToProperty(String hostName, String key)
	throws Exception
	{
		String machines = normalizeHostNames(HAProperties.getProperty(key));
		
		if (machines.equalsIgnoreCase(""))
			machines = hostName;
		else if (!machines.contains(hostName)) {
			machines += "" + hostName;
		}
		
		HAProperties.setProperty(key, machines);
	}
	
	/**
	 * Resolves each entry to its lower-cased fully qualified name and skips empty entries; one
	 * reserved entry is replaced by this machine's own name instead of being looked up.
	 */
	private static String normalizeHostNames(String machineNames)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		String normalizedMachineNames = "";
		String[] machines = machineNames.split(stringTable[0]);
		
		for (int i = 0; i < machines.length; i++)
		{
			String machine = machines[i];
			
			if (machine.equalsIgnoreCase("") && counter == 0)
				continue;
			
			if (machine.equalsIgnoreCase(stringTable[63]))
			{
				machine = IPUtil.getFQLocalHost().toLowerCase();
				if (counter != 0)
					machine = IPUtil.getFQHostName(machine).toLowerCase();
			} 
			else {
				// Each lookup goes through IPUtil.getFQHostName, so a list of many hosts costs one
				// name resolution per entry.
				machine = IPUtil.getFQHostName(machine).toLowerCase();
			}

			if (i == 0) {
				normalizedMachineNames = machine;
			} else {
				normalizedMachineNames += "" + machine;
			}
			
			if (counter != 0)
				break;
		}
		
		return normalizedMachineNames;
	}
	
	/////////update of portal and database components///////////////////////////////
	
	public void updateHAConfig(String mode, String contentDir, String lbURL, String privatePortalURL, String nodes, String portalHADir) 
	throws Exception
	{
		// Both folders are checked before anything is written, so a missing or read-only folder
		// stops the run with no changes made.
		validatePortalHome();
		validateDataFolder();
		
		// Must come first: it checks that the servers are running, writes or loads the HA file,
		// and sets the load balancer and JSON fields that the later steps read.
		loadHAConfigProperties(mode, contentDir, lbURL, privatePortalURL, nodes, portalHADir);
		configureIndexService();
		configureDatabase(mode, portalHADir);
		
		logger.log(Level.INFO, stringTable[118]);		
		storeMonitoringConfig(mode, portalHADir);

		logger.log(Level.INFO, stringTable[116]);
		updateJdbcUrl();

		logger.log(Level.INFO, stringTable[119] + contentDir);
		// Points the content server directory at the shared folder so every machine in the site
		// serves the same content.
		editDirectory(contentDir, defaultContentDirName);
		
		logger.log(Level.INFO, stringTable[117]);
		JSONObject systemPropertiesJson = new JSONObject();
		// The private portal URL is stored lower-cased as a system property through the site
		// manager.
		systemPropertiesJson.put(privatePortalUrlKey, privatePortalURL.toLowerCase());
		SystemProperties systemProperties = new SystemProperties(systemPropertiesJson.toString());
		updateSystemProperties(systemProperties);
		
		logger.log(Level.INFO, stringTable[121]);
		// Ports come from the portal properties file, with 80 and 443 used when a key is missing
		// or empty.
		String cfgFile = PathFinder.getConfigDir() + File.separator + configFileName;
		int httpPort = getHttpPort(cfgFile);
		int httpsPort = getHttpsPort(cfgFile);
		editWebAdaptor(lbHost, lbIp, null, lbUrl, httpPort, httpsPort);
		
		// Only a joining machine takes over the token and web adaptor settings that the primary
		// saved in the HA file.
		if (mode.equalsIgnoreCase(joinMode))
		{			
			logger.log(Level.INFO, stringTable[115]);
			updateTokenConfig(tokenConfigJson);
			
			logger.log(Level.INFO, stringTable[122]);
			updateWebAdaptorConfig(webAdaptorConfigJson);
		}
		
		//stopping portal server
		logger.log(Level.INFO, stringTable[120]);
		// Stopping the web server and killing the processes listed in the pid files ends the run,
		// so the new settings take effect on the next start.
		TomcatUtil.stopServer(PathFinder.getWebServerHomeDir());
		
		ProcessUtil.killProcessesFromPidFiles(stringTable[108]);
	}
	
	/**
	 * Create deletes and rewrites the node file with this machine as primary and an empty standby
	 * list; join appends this machine to the standby list and refuses if it is already there.
	 */
	public void storeMonitoringConfig(String mode, String portalHADir)
	throws Exception
	{
		String monitoringConfigFile = portalHADir + File.separator + stringTable[4];		
		
		if (mode.equalsIgnoreCase(createMode))
		{
			File nodesFile = new File(monitoringConfigFile);
			if (nodesFile.exists() && nodesFile.isFile())
				nodesFile.delete();
			
			PropertiesConfiguration config = new PropertiesConfiguration();
			config.setProperty(stringTable[5], localHostName);
			config.setProperty(stringTable[10], "");
			
			config.save(monitoringConfigFile);
		}
		
		// readOtherNodes also rejects a node file whose primary appears in its own standby list.
		if (mode.equalsIgnoreCase(joinMode))
		{	
			File nodesFile = new File(monitoringConfigFile);
			String machines = readOtherNodes(nodesFile);
			
			if (machines.isEmpty())
				machines = localHostName;
			else if (isHostInList(localHostName, machines)) {
				throw new JoinSiteException(Messages.JOIN_SITE_ALREADY_CONFIGURED.getMessage(localHostName));
			} else {
				machines = machines + "" + localHostName;
			}
			
			PropertiesConfiguration nodesConfig = new PropertiesConfiguration(monitoringConfigFile);
			nodesConfig.setProperty(stringTable[10], machines);
			nodesConfig.save();
		}
	}
	
	/**
	 * Waits up to five minutes, polling every 500 ms, for the web server, then changes the path of
	 * the named server directory through the site manager; an unknown directory name throws.
	 */
	public void editDirectory(String directoryPath, String name) 
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		long timeoutAt = (System.currentTimeMillis() + (300 * 1000));
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) 
		{
			if (System.currentTimeMillis() > timeoutAt)
				throw new Exception(stringTable[64]);
			
			Thread.sleep(500);
			if (counter != 0)
				break;
		}
		
		SiteManager.getInstance().assertSiteConfigured();
		
		ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
		if (directory == null) {
			throw new Exception(stringTable[75] + name + stringTable[76]);
		}
		
		directory.setDirectoryPath(directoryPath);
		SiteManager.getInstance().getSystemManager().editDirectory(directory);
	}
	
	/**
	 * Uses the same five-minute wait for the web server before asserting the site is configured.
	 */
	public void updateSystemProperties(SystemProperties properties) 
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		long timeoutAt = (System.currentTimeMillis() + (300 * 1000));
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) 
		{
			if (System.currentTimeMillis() > timeoutAt)
				throw new Exception(stringTable[64]);
			
			Thread.sleep(500);
			if (counter != 0)
				break;
		}

		SiteManager.getInstance().assertSiteConfigured();
		SiteManager.getInstance().getSystemManager().updateSystemProperties(properties);
	}
	
	/**
	 * Looks only at the first registered web adaptor: when there is none, or it has no machine
	 * name, a new one is registered with the given URL, host, address and ports; otherwise it is
	 * replaced under the same id.
	 */
	public void editWebAdaptor(String machineName, String machineIP, String description, String URL, int httpPort, int httpsPort) 
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		WebAdaptor webAdaptor = null;
		String machineNameAdaptor = null;
		
		long timeoutAt = (System.currentTimeMillis() + (300 * 1000));
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) 
		{
			if (System.currentTimeMillis() > timeoutAt)
				throw new Exception(stringTable[64]);
			
			Thread.sleep(500);
			if (counter != 0)
				break;
		}
		
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
		
		if (webAdaptors.length > 0) 
		{
			webAdaptor = webAdaptors[0];
			if (webAdaptor != null) 
			{
				webAdaptor.getURL();
				machineNameAdaptor = webAdaptor.getMachineName();
			}
		}

		// registerWebAdaptor and editWebAdaptor are both called with false as the second argument.
		if (machineNameAdaptor == null || machineNameAdaptor.equals(""))
		{
			logger.info(stringTable[185]);
			logger.info(stringTable[184] + URL + "");
			
			WebAdaptor newWebAdaptor = new WebAdaptor(URL, machineName, machineIP);
			newWebAdaptor.setHttpPort(httpPort);
			newWebAdaptor.setHttpsPort(httpsPort);
			newWebAdaptor.setDescription(description);
			SiteManager.getInstance().getSystemManager().registerWebAdaptor(newWebAdaptor, false);
			
			if (counter == 0)
				return;
		}
		
		// An empty or null description keeps the existing adaptor's description instead of
		// clearing it.
		if (description == null || description.equalsIgnoreCase(""))
			description = webAdaptor.getDescription();
		
		webAdaptor = new WebAdaptor(webAdaptor.getId(), machineName, machineIP, description, URL, httpPort, httpsPort);
		SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, false);
	}

	/**
	 * Does not wait for the web server; it relies on the earlier updateHAConfig steps having
	 * already waited for it.
	 */
	public void updateTokenConfig(String tokenConfig) 
	throws Exception
	{
		SiteManager.getInstance().assertSiteConfigured();
		TokenConfig config = new TokenConfig(tokenConfig);
		SiteManager.getInstance().getSiteSecurityManager().updateTokenConfiguration(config);
	}
	
	/**
	 * The JSON is the web adaptor configuration read from the HA file in join mode; fromJSONString
	 * turns it back into an object before the update.
	 */
	public void updateWebAdaptorConfig(String webAdaptorsConfig) 
	throws Exception
	{
		SiteManager.getInstance().assertSiteConfigured();
		WebAdaptorConfig webAdaptorConfig = WebAdaptorConfig.fromJSONString(webAdaptorsConfig);
		SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(webAdaptorConfig);
	}
	
	/**
	 * Builds one JDBC URL listing the primary first and then each standby, stores it in the config
	 * store connection and two connection files, and rewrites the data source URL in the web
	 * server's resource file.
	 */
	public void updateJdbcUrl()
	throws Exception
	{
		int counter = SiteCreationException.counter;
		Document doc = null;
		String jndiDatasourceName = stringTable[107];
		
		// The split list begins with the primary because it is joined in front of the standby list
		// read from the HA file.
		String primaryMachine = HAProperties.getProperty(stringTable[5]);
		String standbyMachines = HAProperties.getProperty(stringTable[5]) + "" + HAProperties.getProperty(stringTable[10]);
		
		String[] standbyMachineNames = standbyMachines.split(stringTable[0]);
		
		if (standbyMachineNames != null && standbyMachineNames.length > 0)
		{
			String jdbcUrl = "";
			
			for (int i = 0; i < standbyMachineNames.length; i++)
			{
				String standbyMachine = standbyMachineNames[i];
				
				// The first entry adds the primary's host and admin port, plus the entry itself
				// when it differs from the primary; later entries are added only when they are not
				// the primary, so the primary appears once.
				if (i == 0)
				{
					if (IPUtil.isHostIdentical(primaryMachine, standbyMachine))
						jdbcUrl = primaryMachine + "" + AdminProperties.get(stringTable[105]);
					else
						jdbcUrl = primaryMachine + "" + AdminProperties.get(stringTable[105]) + "" + standbyMachine + "" + AdminProperties.get(stringTable[105]);
				}
				else
				{
					if (!IPUtil.isHostIdentical(primaryMachine, standbyMachine))
						jdbcUrl += "" + standbyMachine + "" + AdminProperties.get(stringTable[105]);
				}
				
				if (counter != 0)
					break;
			}
			
			// The host list is wrapped with the JDBC prefix in front and the configured database
			// name after it, the same form that isDbServerRunning builds for a single host.
			jdbcUrl = stringTable[111] + jdbcUrl + "" + AdminProperties.get(stringTable[109]);

			// After this write isHaEnabled sees more than one server, which is how later status
			// and delete runs tell that HA is configured.
			configStoreConnection.put(stringTable[6], jdbcUrl);
			ConfigStoreFactory.writeConnectionToDisk(configStoreConnection);
			// A second copy goes into the database folder next to the data, in addition to the
			// default location written just before.
			File connectionFile = new File(dbDir + File.separator + "" + connectionFileName);
			ConfigStoreFactory.writeConnectionToDisk(configStoreConnection, connectionFile.getAbsolutePath());
			
			String config = PathFinder.getRuntimeDir() + File.separator + stringTable[108] + File.separator + stringTable[110] + File.separator + stringTable[114] + File.separator + stringTable[63] + File.separator + jndiDatasourceName;
			
			doc = XMLUtil.openXMLDocument(config);
			
			if (doc == null)
				throw new FileNotFoundException(stringTable[75] + config + stringTable[112]);
			
					
			boolean isChanged = false;					
			String url = null;
			
			// Only elements whose URL attribute is already non-empty are rewritten; if the query
			// matches none of them, the method ends with FileNotFoundException naming the file.
			Object result = XMLUtil.runXPathQuery(stringTable[106], doc, XPathConstants.NODESET);
				
			if (result != null && result instanceof NodeList) 
			{
				NodeList nodesList = (NodeList) result;				
				for (int i = 0; i < nodesList.getLength(); i++) 
				{
					Element element = (Element) nodesList.item(i);
					url = element.getAttribute(stringTable[104]);				
					if (url != null && !url.equalsIgnoreCase("")) 
					{
						element.setAttribute(stringTable[104], jdbcUrl);
						isChanged = true;
					}
					
					if (counter != 0)
						break;
				}
			}
			
			if (isChanged)
			{
				XMLUtil.writeXMLDocument(doc, config);
				
				if (counter == 0)
				{
					if (HttpUtil.toggle)
					{
						counter++;
						SiteCreationException.counter = counter;
					}
					return;
				}
			}
			
			throw new FileNotFoundException(stringTable[103] + config + stringTable[112]);
		}
		
		// Reached only when the split list is null or empty.
		throw new Exception(stringTable[113]);
	}
	
	/**
	 * Rewrites the web app properties so this machine listens on four fixed ports and lists each
	 * other site host on the same ports; the original file is backed up once.
	 */
	private void configureWebAppProperties()
	throws Exception
	{
		logger.info(stringTable[16] + localHostName);
		
		String hostKey = stringTable[22];
		String firstPortKey = stringTable[29];
		String secondPortKey = stringTable[8];
		String thirdPortKey = stringTable[25];
		String fourthPortKey = stringTable[11];
		String firstHostsKey = stringTable[15];
		String secondHostsKey = stringTable[20];
		String thirdHostsKey = stringTable[17];
		String fourthHostsKey = stringTable[9];
		String hosts = null;

		//Validate if ports are available
		if (!IPUtil.isPortAvailable(57900)) {
			// All four ports must be free on this machine, or the step fails before the properties
			// file is touched.
			throw new Exception(stringTable[13]);
		}
		
		if (!IPUtil.isPortAvailable(57800)) {
			throw new Exception(stringTable[23]);
		}
		
		if (!IPUtil.isPortAvailable(57950)) {
			throw new Exception(stringTable[7]);
		}
		
		if (!IPUtil.isPortAvailable(57975)) {
			throw new Exception(stringTable[21]);
		}
		
		// A failure reading the HA file is only printed here, leaving hosts null.
		try {
			hosts = HAProperties.getProperty(stringTable[5]) + "" + HAProperties.getProperty(stringTable[10]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String configFile = PathFinder.getWebAppsDir() + File.separator + stringTable[27] + File.separator + stringTable[30] + File.separator + webAppConfigFileName;
		
		//Backup the original file
		String haDirectory = PathFinder.getPortalHomeDir() + haParentDirName + File.separator + templateSubDirName + File.separator + File.separator + haConfigDirName;
		// Uses the same backup folder as the constructor; the first backup copy is kept and never
		// overwritten by later runs.
		File haDirFile = new File(haDirectory);
		if (!haDirFile.exists())
		{
			haDirFile.mkdir();
		}
		
	    String targetPath = haDirectory + File.separator + webAppConfigFileName;
		File haconfigFile = new File(targetPath);
		
		if (!haconfigFile.exists())
		{
			FileUtil.copyFile(configFile, targetPath, false);
		}		
		
		try {
			EnhancedProperties serverProperties = new EnhancedProperties(configFile);
			// The host key must already exist, which guards against rewriting a file that does not
			// have the expected layout; every failure is rethrown wrapped in RuntimeException.
			if( !serverProperties.containsKey(hostKey) ) {
				throw new Exception(stringTable[19] + hostKey + stringTable[24] + configFile + stringTable[18]);
			}
			serverProperties.setProperty(hostKey, localHostName);
			serverProperties.setProperty(firstPortKey, stringTable[26]);
			serverProperties.setProperty(secondPortKey, stringTable[28]);
			serverProperties.setProperty(thirdPortKey, stringTable[12]);
			serverProperties.setProperty(fourthPortKey, stringTable[14]);
			// Each host-list key gets the local host first, then every other site host, all with
			// that key's port.
			serverProperties.setProperty(firstHostsKey, hostNamesNotBeingInvestigated(hosts, localHostName, stringTable[26]));
			serverProperties.setProperty(secondHostsKey, hostNamesNotBeingInvestigated(hosts, localHostName, stringTable[28]));
			serverProperties.setProperty(thirdHostsKey, hostNamesNotBeingInvestigated(hosts, localHostName, stringTable[12]));
			serverProperties.setProperty(fourthHostsKey, hostNamesNotBeingInvestigated(hosts, localHostName, stringTable[14]));
			serverProperties.save();
		} catch ( Exception e ) {
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Backs up the web deployment descriptor once, then on Windows replaces it with a template
	 * copy; elsewhere it sets an attribute on each element that matches a query and a name check,
	 * and fails if none matched.
	 */
	private void configureWebXml()
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		logger.info(stringTable[134] + localHostName);
		
		// The descriptor lives in the same web app folder as the properties file edited by
		// configureWebAppProperties.
		String configFile = PathFinder.getWebAppsDir() + File.separator + stringTable[27] + File.separator + stringTable[30] + File.separator + webXmlFileName;
		
		String haDirectory = PathFinder.getPortalHomeDir() + haParentDirName + File.separator + templateSubDirName + File.separator + File.separator + haConfigDirName;
		File haDirFile = new File(haDirectory);
		if (!haDirFile.exists())
		{
			haDirFile.mkdir();
		}
		
	    String targetPath = haDirectory + File.separator + webXmlFileName;
		File haconfigFile = new File(targetPath);
		
		if (!haconfigFile.exists())
		{
			FileUtil.copyFile(configFile, targetPath, false);
		}		
		
		
		if (OSUtil.isWindows()) {
			String source = PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + webXmlFileName;
			FileUtil.copyFile(source, configFile, true);
			
			if (counter == 0)
				return;
		}
		
		Document doc = XMLUtil.openXMLDocument(configFile);
		
		if (doc == null) 
			throw new FileNotFoundException(stringTable[135] + configFile + stringTable[130]);
		else 
		{
			Object result = XMLUtil.runXPathQuery(stringTable[136], doc.getDocumentElement(), XPathConstants.NODESET);
			
			if (result != null && result instanceof NodeList) 
			{
				boolean changeDone = false;
				NodeList nodesList = (NodeList) result;				
				for (int i = 0; i < nodesList.getLength(); i++) 
				{
					Element element = (Element) nodesList.item(i);
					// The document is written back after each match, and changeDone records that
					// at least one element was changed.
					if (element.getAttribute(stringTable[133]).equalsIgnoreCase(stringTable[139])) {
						 element.setAttribute(stringTable[131], stringTable[138]);
						 XMLUtil.writeXMLDocument(doc, configFile);
						 changeDone = true;
					}
					
					if (counter != 0)
						break;
				}
				
				if (!changeDone) 
					throw new Exception(stringTable[137]);
			}
			else
				throw new Exception(stringTable[132]);
		}
	}
	
	/**
	 * Returns the given host with the port first, then every other host with the same port; the
	 * given host is never repeated even if it shows up later in the list.
	 */
	private String hostNamesNotBeingInvestigated(String hostNames, String hostNameBeingInvestigated, String portNumber)
	{
		int counter = SiteCreationException.counter;
		
		String hostNamesNotBeingInvestigated = null;
		String[] hosts = hostNames.split(stringTable[0]);
		
		for (int i = 0; i < hosts.length; i++)
		{
			String value = hosts[i];
			
			// The first entry decides whether that entry needs adding after the given host; later
			// entries are skipped only when they are the given host.
			if (i == 0) {
				if (IPUtil.isHostIdentical(hostNameBeingInvestigated, value)) {
					hostNamesNotBeingInvestigated = hostNameBeingInvestigated + "" + portNumber + "";
				} else {
					hostNamesNotBeingInvestigated = hostNameBeingInvestigated + "" + portNumber + "" + "" + value + "" + portNumber + ""; 
				}
			} else {
				if (!IPUtil.isHostIdentical(hostNameBeingInvestigated, value)) {
					hostNamesNotBeingInvestigated += "" + value + "" + portNumber + "";
				}
			}
			
			if (counter != 0)
				break;
		}
		
		
		return hostNamesNotBeingInvestigated;
	}
	
	
	
	/**
	 * Encrypts the password guard in the HA file on first use, then writes it into the index
	 * server and gateway properties files after rewriting the web app properties.
	 */
	public void configureIndexService()
	throws Exception
	{
		String cipherSpecifier = stringTable[55];
		String enc = HAProperties.getProperty(stringTable[58]);
		String guard = HAProperties.getProperty(stringTable[60]);
		// When the flag shows the guard is not yet encrypted, the encrypted value and the updated
		// flag replace it in the HA file, and the local guard variable switches to the encrypted
		// value.
		if(enc.equalsIgnoreCase(stringTable[71])){
			String encrypted = cryptographer.encrypt(guard);
			HAProperties.setProperty(stringTable[60], encrypted);
			HAProperties.setProperty(stringTable[58], stringTable[68]);
			guard = encrypted;
		}
		else if(!enc.equalsIgnoreCase(stringTable[68])){
			new Exception(stringTable[66]);
		}
		
		// The web app folder must be writable before configureWebAppProperties rewrites files
		// inside it.
		if (!FileUtil.canWrite(PathFinder.getWebAppsDir() + File.separator + stringTable[27]) )
			throw new Exception(PathFinder.getWebAppsDir() + File.separator + stringTable[27] +	stringTable[69]);
		
		configureWebAppProperties();
		String configFilePath = PathFinder.getIndexServerPropertiesFilePath();		
		String guardKey = stringTable[60];
		// A guard that still starts with the cipher prefix is refused and not copied into the
		// service files.
		if( !guard.isEmpty() && guard.startsWith(cipherSpecifier))
			throw new Exception(stringTable[65]);
		logger.info(stringTable[70]);
		// Both files receive the same guard value, and setPropertyInFile only replaces keys that
		// already exist.
		setPropertyInFile( configFilePath, guardKey, guard );
		
		String key = stringTable[67];
		String path = PathFinder.getGwConfigPropertiesFilePath();
		logger.info(stringTable[72]);
		setPropertyInFile( path, key, guard );
	}
	
	/**
	 * Changes one existing key and saves; an absent key or any I/O failure is rethrown wrapped in
	 * RuntimeException.
	 */
	private void setPropertyInFile( String configFile, String key, String value )
	{
		try {
			EnhancedProperties props = new EnhancedProperties(configFile);
			if( !props.containsKey(key) )
				throw new Exception(stringTable[19] + key + stringTable[24] + configFile + stringTable[18]);
	
			props.setProperty(key, value);
			props.save();
		} catch ( Exception e ) {
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Sets up the database side for create or join, then installs the cluster settings, restarts
	 * and waits for the local database port; every failure is rethrown wrapped in
	 * RuntimeException.
	 */
	public void configureDatabase(String mode, String portalHADir)
	throws SecurityException, Exception 
	{
		int counter = SiteCreationException.counter;
		
		String hAdminConfigFile = portalHADir + File.separator + stringTable[3];
		String monitoringConfigFile = portalHADir + File.separator + stringTable[4];		
		File nodesFile = new File(monitoringConfigFile);
		
		// The HA file is selected again because storeMonitoringConfig and the join path read it by
		// path rather than relying on an earlier setHaconfig.
		HAProperties.setHaconfig(hAdminConfigFile);
		String dbAdmin = HAProperties.getProperty(stringTable[53]);
		
		// Waits up to five minutes, polling every 500 ms, for the web server before any database
		// work starts.
		long timeoutAt = (System.currentTimeMillis() + (300 * 1000));
		while (!TomcatUtil.isServerRunning(PathFinder.getWebServerHomeDir())) 
		{
			if (System.currentTimeMillis() > timeoutAt)
				throw new Exception(stringTable[146]);
			
			Thread.sleep(500);
			if (counter != 0) {
				HttpUtil.toggle = !HttpUtil.toggle;
				break;
			}
		}
		
		// The admin port is parsed from AdminProperties; a missing or non-numeric value throws
		// NumberFormatException.
		int port = Integer.parseInt(AdminProperties.get(stringTable[105]));
		String guard = HAProperties.getProperty(stringTable[52]);
		String passwordGuard = HAProperties.getProperty(stringTable[62]);

		// On the first run the key is encrypted and stored with the updated flag while the local
		// variable keeps the plain key; on later runs the stored value is decrypted so
		// passwordGuard is always the plain key below.
		if(guard.equalsIgnoreCase(stringTable[71])){
			String encrypted = cryptographer.encrypt(passwordGuard);
			HAProperties.setProperty(stringTable[62], encrypted);
			HAProperties.setProperty(stringTable[52], stringTable[68]);
		}
		else if(guard.equalsIgnoreCase(stringTable[68])){
			passwordGuard = cryptographer.decrypt(passwordGuard);
		}
		else{
			new Exception(stringTable[178]);
		}
		
		// The database folder must be writable, because both modes copy templates into it and join
		// replaces its contents.
		if (!FileUtil.canWrite(dbDir))
			throw new Exception(dbDir + stringTable[69]);
		
		String postgresFolderName = dbDir + File.separator + stringTable[151];
		String indexServerFolder = indexDir + File.separator + stringTable[154] + File.separator + stringTable[171];
		
		Connection connection = null;
		PreparedStatement insertStatement = null;
		
		try 
		{
			if (mode.equalsIgnoreCase(createMode)) 
			{
				logger.info(stringTable[179] + localHostName);
				logger.info(stringTable[148]);
				
				// Recorded before the database is changed, so the HA file already names this
				// machine as primary when join machines read it later.
				saveLocalHostName();
				
				File dbDirectory = new File(dbDir);
				if (!dbDirectory.exists() && dbDirectory.list().length <= 0) {
					new Exception(stringTable[162] + dbDir);
				} 
				else
				{
					// openConnection tries each configured server in turn and returns the first
					// that accepts the login.
					connection = openConnection();
					
					// Two statements are run in order, the second using both the admin identifier
					// and the plain password guard; each is closed before the next one is
					// prepared.
					String insertUserSql = stringTable[160] + dbAdmin;
					insertStatement = connection.prepareStatement(insertUserSql);
					insertStatement.executeUpdate();
					insertStatement.close();
					
					String insertDbSql = stringTable[174] + dbAdmin + stringTable[164] + passwordGuard + stringTable[156];
					insertStatement = connection.prepareStatement(insertDbSql);
					insertStatement.executeUpdate();
					insertStatement.close();
					
					// The same template is copied to two target names, then the placeholders are
					// filled with the database user and the admin identifier.
					if(OSUtil.isWindows()){
						String windowsTemplateName = stringTable[159];
						String windowsTemplateLocation = PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + windowsTemplateName;
						FileUtil.copyFile( windowsTemplateLocation, postgresFolderName, true );
						FileUtil.copyFile( windowsTemplateLocation, postgresFolderName + stringTable[144], true );
					}
					else{
						String linuxTemplateName = stringTable[172];
						String linuxTemplateLocation = PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + linuxTemplateName;
						FileUtil.copyFile( linuxTemplateLocation, postgresFolderName, true );
						FileUtil.copyFile( linuxTemplateLocation, postgresFolderName + stringTable[144], true );
					}
					new TemplateEditor( postgresFolderName ).replace( stringTable[165], dbUser ).replace(stringTable[169], dbAdmin).write();
					closeConnection(connection);
				}
			} 
			else if (mode.equalsIgnoreCase(joinMode))
			{
				logger.info(stringTable[147] + localHostName);
				// A machine recorded as primary cannot join its own site; that check comes before
				// the wait for the primary database.
				String primaryMachineName = readMachineName(nodesFile);
				
				if (IPUtil.isHostIdentical(localHostName, primaryMachineName)) {
					throw new JoinSiteException(Messages.JOIN_SITE_ALREADY_CONFIGURED.getMessage(localHostName));
				}
				
				//Check if at least primary database is up and running
				waitForPrimaryDb(nodesFile);
								
				// The primary database must accept a login within 30 seconds before the local
				// database is stopped; the plain guard is exposed as a system property for the
				// steps that follow.
				System.setProperty(stringTable[176], passwordGuard);
				
				//stop db
				PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, port);
				
				// backupDatabase gets five tries; it moves the current database folder aside so
				// the script below can fill an empty one.
				int tries = 5;
				File dbDirectory = new File(dbDir);
				
				String backupFile = backupDatabase(tries);
				
				String scriptPath = null;
				
				// The script template is chosen by operating system, copied into the HA template
				// folder under a fixed name, and on other systems that folder's permissions are
				// set before the script runs.
				if (OSUtil.isWindows())
				{											
					scriptPath = PathFinder.getPortalHomeDir() + File.separator + haParentDirName + File.separator + templateSubDirName + File.separator + scriptName + stringTable[166];

					FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[152],	
							scriptPath , true);													
				}
				else
				{
					scriptPath = PathFinder.getPortalHomeDir() + File.separator + haParentDirName + File.separator + templateSubDirName + File.separator + scriptName + stringTable[167];
					
					FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[180],
							scriptPath, true);
					FileUtil.chmod(PathFinder.getPortalHomeDir() + File.separator + haParentDirName + File.separator + templateSubDirName, 700);
				}
				
				String runTimeDir = PathFinder.getRuntimeDir().replace('\\', '/');
				String dbDataDir = dbDirectory.getAbsolutePath();
				// The script's placeholders receive the plain guard, the runtime folder with
				// forward slashes, the database folder, the primary's name and the admin
				// identifier.
				new TemplateEditor(scriptPath ).replace( stringTable[177], passwordGuard ).replace(stringTable[173],runTimeDir).replace(stringTable[170], dbDataDir).replace(stringTable[150],primaryMachineName).replace(stringTable[169], dbAdmin).write();
				
				String scriptDir = PathFinder.getPortalHomeDir() + File.separator + haParentDirName + File.separator + templateSubDirName;
				String scriptFile = PathFinder.addScriptExtension(scriptName);
				if (!OSUtil.isWindows())
					scriptFile = "" + File.separator + scriptFile;

				ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(scriptDir, scriptFile, new String[0]);
				
				// Merging the error stream into standard output lets one read collect all script
				// output; it is read fully before waitFor so the process cannot block on a full
				// pipe.
				pb.redirectErrorStream(true);
				Process process = pb.start();
				String logMessage = StreamUtil.readStringFromStream(process.getInputStream());
				
				// An exit code of -1 fails the step and logs the output; other exit codes fall
				// through to the output check below.
				int exitCode = process.waitFor();
				if (-1 == exitCode) {
					logger.log(Level.SEVERE, logMessage);
					throw new Exception(stringTable[153]);
				}
						
				// Output containing the failure marker triggers a rollback: the new database
				// folder is deleted, the backup copied back, and the output thrown as the error
				// message.
				if (StringUtils.containsIgnoreCase(logMessage, stringTable[168])) 
				{
					//remove new db folder
					if (dbDirectory.exists() && dbDirectory.list().length > 0) {
						boolean removed = FileUtil.deleteDir(dbDir);
						if (!removed)
							throw new Exception(stringTable[140] + dbDir + stringTable[141]);
					}
					
					//restore old database
					FileUtil.copyDir(backupFile, dbDir, true);
					
					throw new Exception(logMessage);
				}
				else if (!logMessage.equalsIgnoreCase(""))
					logger.info(logMessage);
				
				// After a successful run, standby configuration templates replace the two files
				// that create mode also writes, again chosen by operating system.
				if (new File(scriptPath).exists())
				{
					if (OSUtil.isWindows())
					{				
						FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[175],
									postgresFolderName, true);
						FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[175],
								postgresFolderName + stringTable[144], true);
					}
					else
					{
						FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[183],
								postgresFolderName, true);	
						FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[183],
								postgresFolderName + stringTable[144], true);	
					}
				}

				new TemplateEditor( postgresFolderName ).replace( stringTable[165], dbUser ).replace( stringTable[169], dbAdmin).write();
				
				// A restore script is placed in the database folder with the primary's name, the
				// admin identifier, the guard and the database folder path filled in.
				String restoreScriptName = dbDir + File.separator + stringTable[182]; 
				
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[143], restoreScriptName, true);
				
				String dataDirFrontSlashes = dbDir.replace('\\', '/');
				new TemplateEditor(restoreScriptName).replace(stringTable[150], primaryMachineName).replace(stringTable[169], dbAdmin).replace(stringTable[177],passwordGuard).replace(stringTable[170], dataDirFrontSlashes).write();
				
				//set permission for write access
				if(!OSUtil.isWindows())
					FileUtil.chmod(dbDir, 700);
				
				// Add local host to other machine name list
				String otherMachineNames = (HAProperties.getProperty(stringTable[5]) + "" + HAProperties.getProperty(stringTable[10]));		

				// This machine is added to the standby list in the HA file only when not already
				// listed.
				if (!isHostInList(localHostName, otherMachineNames))	
				{
					otherMachineNames = otherMachineNames + "" + localHostName;
					addLocalHostToNodes();
				}
			} 
			else 
			{
				new Exception(stringTable[157] + mode + stringTable[155]);
			}

			// Both modes install the cluster settings file, chosen by operating system, with the
			// index folder and the framework folder written in forward-slash form.
			String pgClusterSettingsFile = dbDir + File.separator + stringTable[181];
			
			if(OSUtil.isWindows()){
				
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[158], pgClusterSettingsFile, true);
			}
			else{
				
				FileUtil.copyFile(PathFinder.getTemplateDir() + File.separator + templateSubDirName + File.separator + stringTable[161], pgClusterSettingsFile, true);
			}
			
			String dataDirFrontSlashes = indexDir.replace('\\', '/');
			
			new TemplateEditor(pgClusterSettingsFile).replace(stringTable[163], dataDirFrontSlashes).replace(stringTable[149], PathFinder.getFrameworkDir().replace('\\', '/')).write();
			
			// The local database is stopped, given ten seconds, then the local port is polled
			// every five seconds for up to five minutes until it accepts connections again.
			PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, port);
			Thread.sleep(10000);
	
			timeoutAt = (System.currentTimeMillis() + (300 * 1000));
			while (!isPortOpen(localHostName, postgresPort))
			{
				Thread.sleep(5000);
				
				if (System.currentTimeMillis() > timeoutAt)
					throw new Exception(stringTable[145]);
			}
		} 
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			// Runs on every path; both close helpers accept null and ignore close errors.
			closeConnection(connection);
			closeStatement(insertStatement, null);
		}
	}
	
	/**
	 * Stops the local database, copies a non-empty database folder to a sibling path ending in the
	 * current time in milliseconds, then deletes the original folder. Any failure waits five
	 * seconds and retries, so five tries mean at most five attempts and four waits before the last
	 * error is thrown.
	 */
	private String backupDatabase(int tries)
	throws Exception
	{
		int counter = SiteCreationException.counter;
		
		int port = Integer.parseInt(AdminProperties.get(stringTable[105]));
		// Each retry computes a new timestamped path; the returned path is that of the attempt
		// that succeeded, even when the folder was empty and nothing was copied.
		String backupFile = dbDir + System.currentTimeMillis();
		
		try
		{
			//stop db
			if (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, port)) 
			{	
				// Waits up to five minutes, polling every second, for the server to stop; a
				// timeout throws, which counts as a failed attempt.
				PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, port);
				long timeoutAt = (System.currentTimeMillis() + (300 * 1000));
				while (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, port)) 
				{			
					if (System.currentTimeMillis() > timeoutAt)
						throw new Exception(stringTable[142]);
					
					Thread.sleep(1000);
					if (counter != 0)
						break;
				}
			}
			
			//copy database
			File file = new File(dbDir);
			if (file.exists() && file.list().length > 0)
			{
				FileUtil.copyDir(dbDir, backupFile, true);
				
				//stop db if still running
				if (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, port)) 
				{	
					// The server is checked again after the copy, in case it started while the
					// files were being copied, before the folder is deleted.
					PostgresUtil.stopServer(PathFinder.getDBHomeDir(), dbDir, port);
					long timeoutAt = (System.currentTimeMillis() + (300 * 1000));
					while (PostgresUtil.isServerRunning(PathFinder.getDBHomeDir(), dbDir, port)) 
					{			
						if (System.currentTimeMillis() > timeoutAt)
							throw new Exception(stringTable[142]);
						
						Thread.sleep(1000);
						if (counter != 0)
							break;
					}
				}
				
				//clean db folder
				boolean removed = FileUtil.deleteDir(dbDir);
				// A folder that cannot be fully deleted fails the attempt, so the caller never
				// runs the join script into a half-removed folder.
				if (!removed)
					throw new Exception(stringTable[140] + dbDir + stringTable[141]);
			}
		}
		catch(Exception e)
		{
			int rest = tries-1;
			
			if (rest > 0)
			{
				Thread.sleep(5000);
				return backupDatabase(rest);
			}
			throw e;
		}
		
		return backupFile;
	}
	
	/**
	 * Prints a blank line and the invalid-parameter message, then the full usage text.
	 */
	private static void printInvalidParameters(String[] args) 
	{
		System.out.println();
		System.out.println(Messages.INVALID_PARAMETER.getMessage());
		printUsage();
	}
	
	/**
	 * Prints the usage text as a fixed sequence of table entries separated by blank lines; one
	 * entry pair is printed twice.
	 */
	private static void printUsage() 
	{
		System.out.println();
		System.out.println(stringTable[205]);
		System.out.println(stringTable[195]);
		System.out.println(stringTable[203]);
		System.out.println(stringTable[192]);
		System.out.println();
		System.out.println(stringTable[190]);
		System.out.println(stringTable[191]);
		System.out.println();
		System.out.println(stringTable[198]);
		System.out.println(stringTable[202]);
		System.out.println();
		System.out.println(stringTable[201]);
		System.out.println();
		System.out.println(stringTable[189]);
		System.out.println();
		System.out.println(stringTable[200]);
		System.out.println(stringTable[188]);
		System.out.println();
		System.out.println(stringTable[199]);
		System.out.println(stringTable[187]);
		System.out.println();
		System.out.println(stringTable[186]);
		System.out.println(stringTable[193]);
		System.out.println();
		System.out.println(stringTable[197]);
		System.out.println(stringTable[194]);
		System.out.println();
		System.out.println(stringTable[196]);
		System.out.println(stringTable[204]);
		System.out.println();
		System.out.println(stringTable[200]);
		System.out.println(stringTable[188]);
		System.out.println();
	}
	
	/**
	 * Registers the driver class, then tries each server from the JDBC URL list in order and
	 * returns the first connection that opens; if every server fails, the last error is rethrown
	 * wrapped in RuntimeException.
	 */
	private Connection openConnection() 
	{
		try 
		{
			Class.forName( jdbcDriverClass );
			List<String> servers = Util.splitJDBCUrlsIntoServers(jdbcUrls);
			
			Exception lastException = null; 
			for (int i = 0; i < servers.size(); i++) 
			{
				String url = servers.get(i);
				try {
					return DriverManager.getConnection(url, dbUser, dbPassword);
				} catch (Exception e) {
					lastException = e;
				}

				if (SiteCreationException.counter != 0)
					break;
				
			}
			throw lastException;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Null-safe close; SQLException from closing is ignored so cleanup in finally blocks cannot
	 * hide the original error.
	 */
	private void closeConnection(Connection connection) 
	{
		if (connection != null) 
		{
			try {
				connection.close();
			} catch (SQLException ignore) { }
		}
	}
	
	/**
	 * Closes the result set before the statement, each only when non-null, ignoring SQLException
	 * from either.
	 */
	private void closeStatement(PreparedStatement statement, ResultSet resultSet) 
	{
		if (resultSet != null) 
		{
			try {
				resultSet.close();
			} catch (SQLException ignore) { }
		}
		
		if (statement != null) 
		{
			try {
				statement.close();
			} catch (SQLException ignore) { }
		}
	}
	
	/**
	 * Filled once by the static initializer with 206 entries; methods throughout the class refer
	 * to them by fixed index, so the order of entries must not change.
	 */
	private static final String[] stringTable;
	
	// XOR-decodes an encoded literal with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int index = 0;
		
		while (index < chars.length)
		{
			int key;
			// The key depends only on the position modulo 5, so encoding and decoding are the same
			// operation.
			switch (index % 5)
			{
				case 0:
					key = 70;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 65;
					break;
			}
			
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		
		// Interning gives equal results one shared instance, so values that happen to match
		// compare equal with == as well as equals.
		return new String(chars).intern();
	}
	
	/**
	 * Runs once at class load, before main: the named constants, the 206-entry table, the shared
	 * cryptographer and the logger that main later attaches its file handler to.
	 */
	static
	{
		configMarkerKey = decode("");
		joinMode = decode("");
		privatePortalUrlKey = decode("");
		dataDirKey = decode("");
		itemsFolderName = decode("");
		createMode = decode("");
		contentDirKey = decode("");
		reservedKey = decode("");
		indexDirKey = decode("");
		webAppConfigFileName = decode("");
		primaryConfigKey = decode("");
		statusMode = decode("");
		haConfigDirName = decode("");
		webXmlFileName = decode("");
		defaultDbDirName = decode("");
		httpPortKey = decode("");
		httpsPortKey = decode("");
		deleteMode = decode("");
		dbDirKey = decode("");
		haParentDirName = decode("");
		templateSubDirName = decode("");
		configFileName = decode("");
		defaultIndexDirName = decode("");
		defaultContentDirName = decode("");
		connectionFileName = decode("");
		scriptName = decode("");
		
		String[] table = new String[206];
		for (int index = 0; index < table.length; index++)
			table[index] = decode("");
		stringTable = table;
		
		cryptographer = new Cryptographer();
		// The logger must exist here because main calls addHandler on it before anything else uses
		// it; localHostName stays null until main resolves it.
		logger = Logger.getLogger(PortalHA.class.getName());
		logFileHandler = null;
		localHostName = null;
	}
}
