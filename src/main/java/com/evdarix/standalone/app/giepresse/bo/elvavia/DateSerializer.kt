/*
 * Writes Joda DateTime values for Device's unlockable date.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.datatype.joda.cfg.FormatConfig
import com.fasterxml.jackson.datatype.joda.ser.DateTimeSerializer

/**
 * It shares DateDeserializer's format configuration.
 */
class DateSerializer : DateTimeSerializer(FormatConfig.DEFAULT_DATETIME_PARSER)
