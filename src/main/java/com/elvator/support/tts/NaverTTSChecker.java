package com.elvator.support.tts;

/**
 * Provides one shared instance through getInstance, whose isValid and check methods both report
 * false.
 */
public class NaverTTSChecker {
    private static final String URL = "http://203.0.113.5:8080/mcloud/api/user/getclienttime.do";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final NaverTTSChecker INSTANCE = new NaverTTSChecker();
    private long checkTime = -1;
    private boolean valid = true;
    private long validTime = -1;

    private NaverTTSChecker() {
    }

    public static NaverTTSChecker getInstance() {
        return INSTANCE;
    }

    public boolean isValid() {
       return false;
    }

    public boolean check() {
        return false;
    }
}
