/*
 * Gives each text that the portal tools print a constant name, so callers pick a message by
 * constant rather than by literal string. Each constant keeps its pattern unchanged. message()
 * hands the pattern back raw, while getMessage() runs it through MessageFormat and fills {0}, {1}
 * from the arguments in the order given. Constants without placeholders read the same through
 * either method.
 */
package com.esri.arcgis.portal;

import java.text.MessageFormat;

/** The messages that the portal tools show their users; {0}, {1} stand for the arguments. */
public enum Messages
{
    CHECK_PORTAL_RUN("Checking that the portal web server and database are running."),
    CREATE_SITE_ALREADY_EXISTS_JOIN("A highly available site already exists in this content folder and its primary machine is not {0}. Join the site instead."),
    CREATE_SITE_ALREADY_EXISTS_STATUS("A highly available site is already configured on this machine. Show its status instead."),
    /**
     * Takes two arguments, the machine first and then the list it is checked against;
     * MessageFormat fills them by position, not by name.
     */
    CREATE_SITE_MACHINE_IN_LIST("The machine {0} must not be one of the other machines: {1}"),
    DELETE_SITE("The highly available site will be deleted."),
    EXIT_PORTALHA("Exiting without changes."),
    FILE_NOT_FOUND("The file {0} was not found."),
    FINISH_SUCCESS_PORTALHA("The highly available site was configured successfully."),
    HA_NOT_CONFIGURED("High availability is not configured on {0}."),
    HA_PRIMARYDB("Primary machine: {0}"),
    HA_PRIMARYDB_THIS("Primary machine: {0} (this machine)"),
    HA_STANDBY("Standby machine: {0}"),
    HA_STANDBY_THIS("Standby machine: {0} (this machine)"),
    IF_CONTINUE("Continue? (yes/no)"),
    IF_CONTINUE_YES_NO("Do you want to continue? (yes/no)"),
    INIT_CREATE_SITE("Creating a highly available site with {0} as its primary machine."),
    INIT_CREATE_SITE_NOTE("Note: the portal web server and database of this machine must be running."),
    INIT_JOIN_SITE("Joining {0} to the highly available site."),
    INPUT_LOADBALANCER_URL("Enter the URL of the load balancer:"),
    INPUT_OTHER_MACHINES_NAMES("Enter the names of the other machines of the site:"),
    INPUT_PRIVATE_PORTAL_URL("Enter the private URL of the portal:"),
    INPUT_SHARED_CONTENT_FOLDER("Enter the shared content folder:"),
    INVALID_LOADBALANCER_URL("The load balancer URL {0} is not valid."),
    INVALID_PARAMETER("Invalid parameters."),
    INVALID_PRIVATE_PORTAL_URL("The private portal URL {0} is not valid."),
    JOIN_SITE_ALREADY_CONFIGURED("The machine {0} is already part of the highly available site."),
    JOIN_SITE_INVALID_CREDENTIAL("The database credentials of {0} do not match those of the highly available site."),
    JOIN_SITE_MACHINE_NOT_IN_LIST("The machine {0} is not in the list of machines of the site."),
    JOIN_SITE_PRIMARYDB_DOWN("The primary database on {0} cannot be reached."),
    JOIN_SITE_STANDBYDB_DOWN("The standby database on {0} is not part of the site."),
    LOADBALANCER_URL("Load balancer URL"),
    LOADBALANCER_URL_NOT_REARCHABLE("The load balancer URL {0} cannot be reached."),
    OTHER_MACHINES_NAMES("Other machines"),
    OTHER_MACHINES_NAMES_EMPTY("The names of the other machines are empty."),
    OTHER_MACHINES_NAMES_INVALID("The machine names {0} are not valid."),
    PRIVATE_PORTAL_URL("Private portal URL"),
    PRIVATE_PORTAL_URL_NOT_REARCHABLE("The private portal URL {0} cannot be reached."),
    /**
     * Also takes two arguments: the property name as {0} and the file it was looked up in as {1}.
     */
    PROPERTY_NOT_FOUND("The property {0} was not found in {1}."),
    PORTAL_DATA_FOLDER_EMPTY("The portal data folder is not set."),
    PORTAL_DATA_FOLDER_HAS_NO_WRITE_ACCESS("The portal data folder {0} cannot be written to."),
    PORTAL_DATA_FOLDER_NOT_EXISTS("The portal data folder {0} does not exist."),
    PORTAL_INSTALL_FOLDER_EMPTY("The portal installation folder is not set."),
    PORTAL_INSTALL_FOLDER_HAS_NO_WRITE_ACCESS("The portal installation folder {0} cannot be written to."),
    PORTAL_INSTALL_FOLDER_NOT_EXISTS("The portal installation folder {0} does not exist."),
    PORTAL_NOT_RUN("The portal web server or database on {0} is not running."),
    SHARED_CONTENT_FOLDER("Shared content folder"),
    SHARED_CONTENT_FOLDER_EMPTY("The shared content folder is not set."),
    SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER("The shared content folder {0} holds no items folder."),
    SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS("The shared content folder {0} cannot be written to."),
    SHARED_CONTENT_FOLDER_NOT_EXISTS("The shared content folder {0} does not exist."),
    SITE_DELETED("The highly available site was deleted."),
    SITE_NOT_EXISTS("No highly available site exists for {0}."),
    START_PORTALHA("Configuring the highly available site."),
    STOP_PORTALHA("Stopping the portal web server."),
    /**
     * None of the texts from here to the end holds a placeholder, so getMessage() with no
     * arguments returns them unchanged.
     */
    DB_SERVER_FOUND_STOPPED("The database server was found stopped; starting it."),
    NODE_AGENT_OUT_OF_MEM("The node agent ran out of memory."),
    PROCESS_MON_FAILED_TO_START("The process monitor failed to start."),
    PROCESS_MON_FAILED_TO_STOP("The process monitor failed to stop."),
    SKIPPING_DB_CHECK("The configuration store is not available; skipping the database check."),
    STOPPING_DATABASE("Stopping the database server."),
    STOPPING_PROCESS_MON("Stopping the process monitor."),
    STOPPING_WEB_SERVER("Stopping the web server."),
    WEB_SEVER_FOUND_STOPPED("The web server was found stopped; starting it.");

    /**
     * This is the MessageFormat pattern itself, so a single quote added to any text must be
     * doubled, because MessageFormat treats a lone quote as the start of quoted, unformatted text.
     */
    private final String text;

    Messages(String text)
    {
        this.text = text;
    }

    /**
     * Returns the pattern without formatting, so any placeholder shows literally; for
     * FILE_NOT_FOUND the user would see "The file {0} was not found."
     */
    public String message()
    {
        return text;
    }

    /**
     * Formats by position, so FILE_NOT_FOUND.getMessage("a.txt") gives "The file a.txt was not
     * found." A missing argument leaves its {0} in the text and extra arguments are ignored. A
     * number is formatted for the default locale, so 12345 prints as 12,345 in an English locale.
     */
    public String getMessage(Object... args)
    {
        return MessageFormat.format(text, args);
    }
}
