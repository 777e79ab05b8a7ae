package com.elvavia.adeliverycore

/**
 * enum wich list dly format
 *
 * @constructor _DLY_PDF_ dly with PDF file
 * @constructor _DLY_PKG_ dly with PKG file
 * @constructor _DLY_IMG_ dly with IMG file
 * @constructor _DLY_SPI_ dly with SPI file
 * @constructor _DLY_EPUB_ dly with EPUB file (reflowable)
 * @constructor _DLY_NBFORMATS_ number of format
 * @constructor _DLY_UNKNOWN_ dly format is unknown
 */
public enum class DlyFormat {

    /**
     * Entry order gives each format its ordinal, so inserting or reordering entries shifts every
     * later format's index.
     */
    DLY_PDF,
    DLY_PKG,
    DLY_IMG,
    DLY_SPI,
    DLY_EPUB,
    DLY_NBFORMATS,
    DLY_UNKNOWN
}
