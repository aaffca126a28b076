package ru.obtelin.todobichi

import org.json.JSONObject

data class ScanJob(val id: String, val status: String, val filename: String, val createdAt: String, val result: JSONObject?, val error: String?, val imageUrl: String) {
    /**
     * Missing id, status or image_url throws; a missing, null or blank error becomes null.
     */
    companion object { fun parse(obj: JSONObject) = ScanJob(obj.getString("id"), obj.getString("status"), obj.optString("filename", "Рукопись"), obj.optString("created_at", ""), obj.optJSONObject("result"), (if (obj.isNull("error")) "" else obj.optString("error")).ifBlank { null }, obj.getString("image_url")) }
}
