package com.calretro.busquery.dbinfo;

import java.util.Comparator;

/**
 * Orders company names alphabetically, which fixes each company's color pair and index.
 */
class CompanyNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return ((String) o1).compareTo((String) o2);
    }
}
