// Stand-in for the Aliyun log service behind LoginLogger and PaymentLogger, which can't run here:
// it records each event it is given and writes it to the log, and sends nothing.
package com.xd.aliyun.log

import android.util.Log
import java.util.Collections

object AliyunLogService {
    class Record(val topic: String, val event: String, val fields: Map<String, Any?>)

    val records: MutableList<Record> = Collections.synchronizedList(ArrayList())

    fun send(topic: String, event: String, fields: Map<String, Any?>) {
        records.add(Record(topic, event, fields))
        Log.i("AliyunLog", "$topic/$event $fields")
    }
}
