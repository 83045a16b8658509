package com.brirefen.fruitapp.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's "Withdraw history": each withdrawal is a record under its own key holding its "Amount" and
 * "Date". Older entries are the amount as key and the date as value.
 */
public class WithdrawHistory {

    public static HashMap<String, String> record(String amount, String date) {
        HashMap<String, String> record = new HashMap<>();
        record.put("Amount", amount);
        record.put("Date", date);
        return record;
    }

    /** Adds each entry's amount and date, so index i of both lists is one withdrawal. */
    public static void read(Map<String, Object> history, List<String> amounts, List<String> dates) {
        for (Map.Entry<String, Object> entry : history.entrySet()) {
            Map<?, ?> record = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : null;
            amounts.add(record != null ? String.valueOf(record.get("Amount")) : entry.getKey());
            dates.add(String.valueOf(record != null ? record.get("Date") : entry.getValue()));
        }
    }
}
