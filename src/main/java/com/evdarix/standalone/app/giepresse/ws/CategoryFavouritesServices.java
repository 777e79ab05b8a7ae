/*
 * Keeps the user's favourite categories in one local persisted entry and hands it out through a
 * lazily created, process-wide singleton. favouritesCacher ties the Void input to a single fixed
 * local URI, so every read or write of Category.CategoryResponseValue hits that same entry.
 * favouritesBacked wraps the cacher, so callers work with a backed cached value rather than with
 * the cacher itself.
 */
package com.evdarix.standalone.app.giepresse.ws;

import com.evdarix.standalone.app.giepresse.bo.epresse.Category;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.util.List;
import java.util.Map;

public class CategoryFavouritesServices extends WebServiceCaller
{

    // INSTANCE MANAGEMENT

    public static volatile CategoryFavouritesServices instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads. The second null check inside the lock stops two racing threads from each creating
     * their own.
     */
    public static CategoryFavouritesServices getInstance()
    {
        if (CategoryFavouritesServices.instance == null)
        {
            synchronized (CategoryFavouritesServices.class)
            {
                if (CategoryFavouritesServices.instance == null)
                {
                    CategoryFavouritesServices.instance = new CategoryFavouritesServices();
                }
            }
        }
        return CategoryFavouritesServices.instance;
    }

    // FILE_CACHER

    public final Cacher<Category.CategoryResponseValue, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> favouritesCacher =
            new Cacher<Category.CategoryResponseValue, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
                    new Business.ObjectCached<Category.CategoryResponseValue, Void, Business.NoUriInputStreamerException>(
                            Persistence.getInstance())
                    {
                        @Override
                        public String computeUri(Void input)
                        {
                            // Because the input type is Void there is only one key, so this
                            // constant URI means every user shares one stored favourites slot on
                            // this device.
                            return "local://user/favourites/category";
                        }

                        @Override
                        public Category.CategoryResponseValue onNullInputStream(Void input, String uri)
                        {
                            // When nothing is stored under the URI, this hook returns null rather
                            // than throwing.
                            return null;
                        }
                    });

    /**
     * Java runs field initializers in the order they are written, so favouritesCacher is already
     * assigned when this line runs; declaring this field first would pass null into the wrapper.
     */
    public final Values.BackedCachedValue<Category.CategoryResponseValue, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> favouritesBacked =
            new Values.BackedCachedValue<>(favouritesCacher);

    public CategoryFavouritesServices()
    {
        super();
    }

    // Unused part from WebServiceCaller

    @Override
    public HttpResponse runRequest(String url) throws WebServiceClient.CallException
    {
        return null;
    }

    @Override
    public HttpResponse runRequest(String url, WebServiceClient.CallType callType, Map<String, String> postParameters, String postStringContent) throws WebServiceClient.CallException
    {
        return null;
    }

    @Override
    public HttpResponse runRequest(String url, WebServiceClient.CallType callType, Map<String, String> headers, Map<String, String> postParameters, String postStringContent, List<MultipartFile> files) throws WebServiceClient.CallException
    {
        return null;
    }

    @Override
    public String getContentEncoding()
    {
        return "UTF-8";
    }

    @Override
    public String getUrlEncoding()
    {
        return "ISO_8859_1";
    }

    public void clear()
    {

    }
}
