/*
 * Loads an article table of contents from an entry of a weakly held DLYDataProvider's archive and
 * answers lookups from page numbers to entities. During construction, the init block checks the
 * archive for a non-empty "xmlcontentv3.dat" entry. If it is there, the block opens that entry as
 * a sub-archive through JNICore and fills the entity, section and bonus lists from TocParser or
 * IndexParser. Lookups only search those lists, while getSubFile reads more entries through the
 * open native handle. After release, the handle, the provider reference and the entity lists are
 * all gone, so reads return empty arrays.
 */
package com.elvavia.pdfreader.provider

import android.os.Parcel
import android.os.Parcelable
import com.elvavia.adeliverycore.JNICore
import com.elvavia.pdfreader.articlefragment.Entity
import com.elvavia.pdfreader.toBase0
import java.lang.ref.WeakReference

/**
 * Holds the provider weakly, so once it is collected every archive call here returns false or does
 * nothing. One read back from a parcel is its only holder, so it is held until release.
 */
class DlyXmlDataProvider(private val dlyData: WeakReference<DLYDataProvider> ):Parcelable{

    /**
     * Set to true only in init, after the xmlcontentv3.dat check passes and the sub-file is
     * opened.
     */
    var hasXmlV3Content: Boolean = false
    /**
     * True when toc.json was non-empty and parsed, and false when index.xml was used instead.
     */
    var hasToc: Boolean = false

    /**
     * Native sub-archive handle, where 0 means not open. isSubFileOpen and getSubFile test it, and
     * release resets it.
     */
    private var subFileHandle:Long = 0

    var entity: Entity? = null
    /**
     * The list that every page lookup and index below searches.
     */
    var entities: List<Entity> = emptyList()
    var sections: List<Entity> = emptyList()
    var allentities: MutableList<Entity> = mutableListOf()
    var bonuses = java.util.ArrayList<Map<String, Any>>()

    /**
     * A parcel that holds no provider gives one with no content.
     */
    constructor(parcel: Parcel):this(parcel.readParcelable<DLYDataProvider>(DLYDataProvider::class.java.classLoader))

    private constructor(restored: DLYDataProvider?):this(WeakReference<DLYDataProvider>(restored)) {
        this.restored = restored
    }

    /**
     * A strong reference that keeps a provider read from a parcel alive, because dlyData alone
     * would let it be collected. It is cleared in release.
     */
    private var restored: DLYDataProvider? = null


    init {
        // When the check fails, every field keeps its default and no native handle is opened.
        checkHasXmlV3Content().takeIf { it }?.also {
            openSubFile()
            hasXmlV3Content = true
            // toc.json is preferred; index.xml is the fallback when it is missing or empty
            getSubFile("toc.json").takeIf { it.isNotEmpty() }?.also {
                hasToc = true
                val parser = TocParser()
                parser.parse(it)

                allentities = parser.allentities
                entities = parser.entities
                sections = parser.sections
                bonuses = parser.bonuses

            }?:run{
                hasToc = false
                val xmlStr = getSubFile("index.xml")
                val parser = IndexParser()
                parser.parse(xmlStr)

                allentities = parser.allentities
                entities = parser.entities
                sections = parser.sections
                bonuses = parser.bonuses
            }
        }
    }

    fun openSubFile(){
        // Opens only while the provider is alive and no handle is held, so a second call does not
        // open another handle. It locks on the provider because its dlyArchive is shared.
        dlyData.get()?.takeIf { !isSubFileOpen() }?.also { provider->
            synchronized(provider) {
                subFileHandle = JNICore.getZipSubFile(provider.dlyArchive, "xmlcontentv3.dat")
                JNICore.zipSubFileOpen(subFileHandle)
            }
        }
    }

    fun isSubFileOpen() = subFileHandle != 0L

    /**
     * Returns true only if the provider is alive, open, and its entry reads back non-null and
     * non-empty. The returns inside synchronized release the lock as they leave.
     */
    fun checkHasXmlV3Content(): Boolean {
        dlyData.get()?.also { provider ->
            synchronized(provider) {
                if (!provider.isOpen()) return false

                JNICore.getFile(provider.dlyArchive, "xmlcontentv3.dat")?.takeIf { it.isNotEmpty() }?.also {
                    return true
                }
                return false
            }
        }
        return false
    }

    /**
     * Each entity's pages go through toBase0 before they are compared, so indexSet uses that
     * numbering. Returns the first entity whose pages meet any index in the set, or null.
     */
    fun entityAt(indexSet: List<Int>)=entities.find { it.page.map{page -> page.toBase0()}.intersect(indexSet).isNotEmpty() }

    /**
     * Position of the first entity equal to the argument, or -1 when none is equal.
     */
    fun indexEntity(entity: Entity)= entities.filter { e->e == entity }.takeIf{it.isNotEmpty()}?.let{entities.indexOf(it[0])}?:-1

    /**
     * Compares raw page numbers without toBase0, unlike the list overload. Returns the first
     * match, or null.
     */
    fun entityAt(index: Int)= entities.filter { it.page.contains(index) }.takeIf{it.isNotEmpty()}?.get(0)

    /**
     * Position of the first entity listing the page, or -1. For example, with entity pages [1,2]
     * and [3], indexEntity(3) returns 1.
     */
    fun indexEntity(index: Int) = entities.filter { it.page.contains(index) }.takeIf{it.isNotEmpty()}?.let{entities.indexOf(it[0])}?:-1

    /**
     * Here index is a position in entities, not a page, and it must be in range. Returns the
     * position in sections of the first entry with the same section value, or -1.
     */
    fun indexOfEntityForSections(index:Int)=sections.filter { it.section == entities[index].section }.takeIf { it.isNotEmpty() }?.let{sections.indexOf(it.first())}?:-1


    /**
     * Locks on this, the same lock release takes, so a read and the freeing of the handle cannot
     * overlap. A missing entry (index -1) or a closed handle gives an empty array.
     */
    fun getSubFile(filename: String): ByteArray{
        synchronized(this) {
            return if (isSubFileOpen()) {
                val index = JNICore.zipSubFileGetFileIndex(subFileHandle, filename)
                val result = if (index > -1) JNICore.zipSubFileReadFile(subFileHandle, index) else ByteArray(0)
                result
            } else ByteArray(0)
        }
    }

    /**
     * Frees the native handle once and sets it to 0, then closes the provider. After the
     * references are dropped, later archive calls do nothing.
     */
    fun release(){
        synchronized(this) {
            if (subFileHandle != 0L) {
                JNICore.releaseSubFile(subFileHandle)
                subFileHandle = 0
            }
            dlyData.get()?.close()
        }
        dlyData.clear()
        restored = null

        allentities.clear()
        entities = emptyList()
        sections = emptyList()
    }

    /**
     * The creator that Android's Parcelable contract requires; it rebuilds instances through the
     * parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<DlyXmlDataProvider> {
        override fun createFromParcel(parcel: Parcel): DlyXmlDataProvider {
            return DlyXmlDataProvider(parcel)
        }

        override fun newArray(size: Int): Array<DlyXmlDataProvider?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Writes a null when the provider is gone, which the parcel constructor reads back as no content.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeParcelable(dlyData.get(), flags)
    }

    override fun describeContents(): Int { return 0 }


}
