/*
 * Stand-in for Google's AdWords remarketing reporter (com.google.ads.conversiontracking), which no
 * registry here serves. It keeps each report in memory and logs it; nothing is sent anywhere.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdWordsRemarketingReporter {
    /** Each report's custom parameters, with the conversion id under "conversion_id". */
    public static final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();

    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
        Map<String, Object> report = new HashMap<String, Object>(customParameters);
        report.put("conversion_id", conversionId);
        reports.add(report);
        Log.i("AdWordsRemarketing", "report " + report);
    }
}
