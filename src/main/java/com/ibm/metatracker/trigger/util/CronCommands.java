/*
 * Maps the '@' shorthand commands to the five-field cron entries they stand for; CronEntry.parse
 * swaps an entry starting with '@' for its mapped line.
 */
package com.ibm.metatracker.trigger.util;

class CronCommands {
    /*
     * Valid commands and their associated cron equivalent entries.
     */
    static final String[][] validCommands = {
        {"@yearly",   "0 0 1 1 *"},
        {"@annually", "0 0 1 1 *"},
        {"@monthly",  "0 0 1 * *"},
        {"@weekly",   "0 0 * * 0"},
        {"@daily",    "0 0 * * *"},
        {"@midnight", "0 0 * * *"},
        {"@hourly",   "0 * * * *"},
    };
    
    public static String getCronEntryFor(String command) {
        // Trimming lets ' @daily ' match; a null command throws NullPointerException here.
        command = command.trim();
        for (int i = 0; i < validCommands.length; i++) {
            if (command.equals(validCommands[i][0]))
                return validCommands[i][1];
        }
        return null;
    }
    
    public static boolean isValidCommand(String command) {
        return (getCronEntryFor(command) != null);
    }
}
