/*
 * Reads unlockable dates for Device into Joda DateTime values.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.datatype.joda.cfg.FormatConfig
import com.fasterxml.jackson.datatype.joda.deser.DateTimeDeserializer
import org.joda.time.DateTime

/**
 * It uses the same format configuration as DateSerializer, so a date written by one is parsed by
 * the other.
 */
class DateDeserializer : DateTimeDeserializer(DateTime::class.java,FormatConfig.DEFAULT_DATETIME_PARSER)
