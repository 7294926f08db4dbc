package com.ibm.metatracker.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to filter files based on regular expressions on
 * their path and their file name.
 * If either the path or the file name matches the respective
 * pattern, then the file is counted as a Match.  This is the default
 * mode of operation.
 * 
 * If {@link #invertFilters} is set, then a positive match returns false.
 * Thus, any file which does /not/ match either pattern will be returned.
 */
public class RegexFileFilter implements FileFilter
{
    private Pattern pathRegex;
    private Pattern fileNameRegex;
    private boolean invertFilters;

    public RegexFileFilter(Pattern pathPattern,
            Pattern fileNamePattern, boolean invertFilter)
    {
        this.pathRegex = pathPattern;
        this.fileNameRegex = fileNamePattern;
        this.invertFilters = invertFilter;
    }

    public RegexFileFilter(String pathPatternStr, String fileNamePatternStr,
            boolean invertFilter)
    {
        // A null string means no pattern, and an invalid expression throws PatternSyntaxException
        // here.
        this(compileRegex(pathPatternStr), compileRegex(fileNamePatternStr),
                invertFilter);
    }

    @Override
    public boolean accept(File pathname)
    {
        // matches() needs the whole string to match. The path pattern is tried first on the full
        // path, then the name pattern on the last component. A null pattern is skipped, and with
        // both null every file yields invertFilters.
        if (null != pathRegex)
        {
            Matcher m = pathRegex.matcher(pathname.getPath());
            if (m.matches())
            {
                return !invertFilters;
            }
        }

        if (null != fileNameRegex)
        {
            Matcher m = fileNameRegex.matcher(pathname.getName());
            if (m.matches())
            {
                return !invertFilters;
            }
        }

        return invertFilters;
    }

    private static Pattern compileRegex(String expr)
    {
        if (null == expr)
        {
            return null;
        }
        else
        {
            return Pattern.compile(expr);
        }
    }
}
