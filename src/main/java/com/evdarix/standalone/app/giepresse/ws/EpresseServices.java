/*
 * Wraps the exchanges with the back end: each request is described by a ParametersPattern, turned
 * into a network key and a local cache key, run through the inherited Jackson URL connection
 * caller, and its JSON response is mapped to business objects. Each endpoint family has a
 * cache-backed parser field whose computeUri delegates to generateUri, and generateUri picks a key
 * builder by HTTP method. Public getters fill an EpresseBaseObject's parameters and ask that
 * parser's backed cache for a value; write calls go through getValue. Parsed responses usually
 * pass through handleWebServiceErrors, which turns an error payload into a CallException.
 * Token-driven refreshes combine fromCache with computeCachingEvent, and cleanAfterLogout empties
 * the user-related caches.
 */
package com.evdarix.standalone.app.giepresse.ws;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.WebViewsConfiguration;
import com.evdarix.standalone.app.giepresse.bo.epresse.Carousel;
import com.evdarix.standalone.app.giepresse.bo.epresse.Carousel.CarouselResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Category;
import com.evdarix.standalone.app.giepresse.bo.epresse.Category.CategoryResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Configuration;
import com.evdarix.standalone.app.giepresse.bo.epresse.Connexion;
import com.evdarix.standalone.app.giepresse.bo.epresse.EpresseBaseObject;
import com.evdarix.standalone.app.giepresse.bo.epresse.ExtTokenRefresh;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavoritesSuggestion;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest.Favourite.FavouriteType;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest.FavouriteResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest.UpdateFavouriteRequest;
import com.evdarix.standalone.app.giepresse.bo.epresse.Identity;
import com.evdarix.standalone.app.giepresse.bo.epresse.Identity.IdentityResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Interstitial;
import com.evdarix.standalone.app.giepresse.bo.epresse.Interstitial.InterstitialResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Issue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Issue.IssueResponse;
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer;
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer.OfferResponse;
import com.evdarix.standalone.app.giepresse.bo.epresse.Rightful.RightfulResponse;
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide;
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide.SlideResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Subscription;
import com.evdarix.standalone.app.giepresse.bo.epresse.Subscription.SubscriptionResponse;
import com.evdarix.standalone.app.giepresse.bo.epresse.UlyssesSubscriptionResponse;
import com.evdarix.standalone.app.giepresse.bo.epresse.User;
import com.evdarix.standalone.app.giepresse.bo.epresse.User.UserResponseValue;
import com.evdarix.standalone.app.giepresse.bo.epresse.Whitelabel.WhitelabelResponse;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;
import com.evdarix.standalone.app.giepresse.fragment.AbstractWebViewFragment;
import com.evdarix.standalone.app.giepresse.ws.EpresseServices.ParametersPattern.HttpMethod;
import com.evdarix.standalone.app.giepresse.ws.EpresseServices.ParametersPattern.QueryParameter;
import com.talvovel.droid4me.bo.Business.Source;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Persistence.PersistenceException;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.cache.Values.CachingEvent;
import com.talvovel.droid4me.ext.json.jackson.JacksonExceptions.JacksonParsingException;
import com.talvovel.droid4me.ext.ws.JacksonURLConnectionWebServiceCaller;
import com.talvovel.droid4me.ws.WSUriStreamParser.KeysAggregator;
import com.talvovel.droid4me.ws.WSUriStreamParser.UriStreamerSourceKey;
import com.talvovel.droid4me.ws.WebServiceCaller.HttpResponse;
import com.talvovel.droid4me.ws.WebServiceClient;
import com.talvovel.droid4me.ws.WebServiceClient.CallException;
import com.talvovel.droid4me.ws.WebServiceClient.CallType;
import com.talvovel.droid4me.ws.WebServiceClient.HttpCallTypeAndBody;
import com.talvovel.droid4me.ws.WithCacheWSUriStreamParser;
import com.talvovel.droid4me.ws.WithCacheWSUriStreamParser.IOStreamerSourceKey;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser.BackedUriStreamedMap;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser.BackedUriStreamedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.koin.java.KoinJavaComponent;

/**
 * This is the web service exploitation class, all exchanges with the back end have to pass by this class.
 */
public class EpresseServices
    extends JacksonURLConnectionWebServiceCaller
{

  /**
   * Lazily created by getInstance with double-checked locking; volatile makes a fully constructed
   * instance visible to other threads. The field is public and not final, so code outside this
   * class can also assign it.
   */
  public static volatile EpresseServices instance = null;

  /**
   * Describes one request: HTTP method, API version, ordered path segments, query parameters,
   * headers and the signature flag. It renders a full network URI for Source.UriStreamer and a
   * host-less one for the local cache key, so two patterns built the same way share a cache entry.
   */
  public static final class ParametersPattern
  {

    /**
     * generateUri switches on this value, and Get is also its default branch.
     */
    public enum HttpMethod
    {
      Post,
      Get,
      Delete,
      Put
    }

    /**
     * A name/value pair rendered as "name=value", or as the bare name when the value is null.
     * Values are appended as given, with no encoding at this level.
     */
    public static class QueryParameter
    {

      public String parameterName;

      /**
       * A null value makes a flag-style parameter; generateSignature leaves such parameters out of
       * the signed seed.
       */
      public String parameterValue = null;

      public QueryParameter(String parameterName, String parameterValue)
      {
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
      }

      @Override
      public String toString()
      {
        // For example ("type", "android") renders "type=android" and ("flag", null) renders
        // "flag".
        if (parameterValue == null)
        {
          return parameterName;
        }
        return parameterName + "=" + parameterValue;
      }

    }

    /**
     * Rendered in insertion order, each segment preceded by "/" once the buffer is non-empty.
     */
    public final List<String> paths = new ArrayList<String>();

    public final List<QueryParameter> queryParameters = new ArrayList<QueryParameter>();

    public final HttpMethod httpMethod;

    /**
     * Written right after the base URL, so version 4 yields a base ending in "v4"; the
     * constructors never let it drop below 2.
     */
    public final int apiVersion;

    /**
     * When true, computeQuery leaves the API key out of the query string; the signed callers in
     * this class send the key as a header instead.
     */
    public boolean withSignature = false;

    /**
     * Mutable and shared by every key built from this pattern: the generate*UriSourceKey builders
     * write Content-Type and the computed x-api-signature into it when the URI is computed.
     */
    public final Map<String, String> headers = new HashMap<String, String>();

    public ParametersPattern(HttpMethod httpMethod)
    {
      // Unversioned requests default to API version 4.
      this(httpMethod, 4);
    }

    public ParametersPattern(HttpMethod httpMethod, int apiVersion)
    {
      this.httpMethod = httpMethod;
      // Versions below 2 are raised to 2: 1 and 0 both become 2, while 5 stays 5.
      this.apiVersion = apiVersion < 2 ? 2 : apiVersion;
    }

    /**
     * Used for signed requests; it repeats the clamp instead of delegating so that it can also set
     * withSignature.
     */
    public ParametersPattern(HttpMethod httpMethod, int apiVersion, boolean withSignature)
    {
      this.httpMethod = httpMethod;
      this.apiVersion = apiVersion < 2 ? 2 : apiVersion;
      this.withSignature = withSignature;
    }

    /**
     * Returns this so calls chain. StringBuffer.append writes a null String as "null", so a null
     * segment such as a missing user id becomes the literal path segment "null".
     */
    public ParametersPattern addPath(String path)
    {
      paths.add(path);
      return this;
    }

    /**
     * Numeric segments are stored in their decimal text form, so addPath(42) and addPath("42")
     * give the same URI.
     */
    public ParametersPattern addPath(int path)
    {
      paths.add(String.valueOf(path));
      return this;
    }

    /**
     * Map.put replaces any earlier value for the same header name.
     */
    public ParametersPattern addHeaders(String key, String value)
    {
      headers.put(key, value);
      return this;
    }

    /**
     * Duplicate names are kept in the list and all rendered, but generateSignature keeps only the
     * last value per name.
     */
    public ParametersPattern addQuery(String queryName, String queryValue)
    {
      queryParameters.add(new QueryParameter(queryName, queryValue));
      return this;
    }

    /**
     * Appends the key parameter without a separator, so computeQuery calls appendSeparator just
     * before.
     */
    public ParametersPattern appendAPIKey(final StringBuffer stringBuffer)
    {
      stringBuffer.append("x-api-key=YOUR_API_KEY");
      return this;
    }

    /**
     * Yields the same text as computePath(Source.UriStreamer); generateSignature uses it as the
     * part of its seed that follows the method name.
     */
    public String getURLWithoutQueries()
    {
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append(Hosts.url("https://api.newsstand.example/v")).append(apiVersion);

      for (String appUri : paths)
      {
        appendSeparator(stringBuffer, false);
        stringBuffer.append(appUri);
      }

      return stringBuffer.toString();
    }

    /**
     * For the network source the path starts with the host and version; for the cache source it is
     * relative. With paths users, 42, favourites the cache key starts "users/42/favourites",
     * followed by the query string.
     */
    public String computeUri(Source source)
    {
      return computePath(source) + computeQuery();
    }

    public final String computePath(Source source)
    {
      StringBuffer stringBuffer = new StringBuffer();
      // Only the network key gets the host and version prefix, so the cache key does not include
      // them.
      if (source == Source.UriStreamer)
      {
        stringBuffer.append(Hosts.url("https://api.newsstand.example/v")).append(apiVersion);
      }
      for (String appUri : paths)
      {
        // The cache key has an empty buffer at the first segment, so that segment gets no leading
        // slash while the later ones do.
        appendSeparator(stringBuffer, false);
        stringBuffer.append(appUri);
      }

      return stringBuffer.toString();
    }

    /**
     * Builds the query in its own buffer, so the first item always gets "?" and later ones "&". A
     * signed pattern with user_id=7 yields "?user_id=7"; a signed pattern with no parameters
     * yields an empty string.
     */
    public final String computeQuery()
    {
      StringBuffer stringBuffer = new StringBuffer();
      // Unsigned requests carry the API key in the query string, always ahead of the other query
      // parameters.
      if (!withSignature)
      {
        appendSeparator(stringBuffer, true);
        appendAPIKey(stringBuffer);
      }
      for (QueryParameter queryParameter : queryParameters)
      {
        appendSeparator(stringBuffer, true);
        stringBuffer.append(queryParameter);
      }

      return stringBuffer.toString();
    }

    /**
     * Empty buffer: "?" for a query and nothing for a path. Non-empty buffer: "&" for a query and
     * "/" for a path.
     */
    public final void appendSeparator(final StringBuffer stringBuffer, boolean isQuery)
    {
      if (stringBuffer.length() >= 1)
      {
        if (isQuery)
        {
          stringBuffer.append("&");
        }
        else
        {
          stringBuffer.append("/");
        }
      }
      else
      {
        if (isQuery)
        {
          stringBuffer.append("?");
        }
      }
    }

  }

  /**
   * The unsynchronized first check keeps the common path lock-free; the second check inside the
   * lock stops two threads that both saw null from creating two instances.
   */
  public static EpresseServices getInstance()
  {
    if (instance == null)
    {
      synchronized (EpresseServices.class)
      {
        if (instance == null)
        {
          instance = new EpresseServices();
        }
      }
    }
    return instance;
  }

  /**
   * Thrown by onStatusCodeNotOk for a 403 on a get-token URI, so callers of refreshExtToken can
   * tell a rejected reminder token from other call failures.
   */
  public static class InvalidReminderTokenException
      extends CallException
  {
    public InvalidReminderTokenException(String message, int httpReturnCode)
    {
      super(message, httpReturnCode);

    }
  }

  /**
   * Cache-backed map keyed by FavouriteRequest, shared by adding, deleting and listing favourites;
   * the request's HTTP method decides which key builder generateUri uses.
   */
  public final BackedUriStreamedMap<FavouriteResponseValue, FavouriteRequest, CallException, PersistenceException> favouriteParser =
      new BackedUriStreamedMap<FavouriteResponseValue, FavouriteRequest, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public FavouriteResponseValue parse(FavouriteRequest inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          try
          {
            // The stream is parsed only when it reports available bytes; otherwise an empty
            // FavouriteResponseValue is returned instead of a parse failure.
            if (inputStream != null && inputStream.available() > 0)
            {
              FavouriteResponseValue response = jacksonParser.deserializeJson(inputStream, FavouriteResponseValue.class);
              handleWebServiceErrors(response);
              return response;
            }
          }
          catch (IOException e)
          {
            // An IOException is logged and the method returns the empty response; a CallException
            // from handleWebServiceErrors still reaches the caller.
            if (EpresseServices.log.isWarnEnabled())
            {
              EpresseServices.log.warn("Caught an exception when deleting a favourite", e);
            }
          }
          return new FavouriteResponseValue();
        }

        @Override
        public KeysAggregator<FavouriteRequest> computeUri(FavouriteRequest parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Single-value cache for the configuration file; its key comes from a fixed address rather than
   * from a ParametersPattern, so every caller shares one entry.
   */
  public final BackedUriStreamedValue<Configuration, Void, CallException, PersistenceException> configurationParser = new BackedUriStreamedValue<Configuration, Void, CallException, PersistenceException>(
      Persistence.getInstance(2), this)
  {
    @Override
    public Configuration parse(Void inputParameter, Map<String, List<String>> headers, InputStream inputStream)
        throws CallException
    {
      // Parsed directly, with no call to handleWebServiceErrors.
      return jacksonParser.deserializeJson(inputStream, Configuration.class);
    }

    @Override
    public KeysAggregator<Void> computeUri(Void parameters)
    {
      // Both arguments to the inherited computeUri are null, so no parameters or headers are added
      // to the fixed address.
      return WithCacheWSUriStreamParser.SimpleIOStreamerSourceKey.fromUriStreamerSourceKey(new WebServiceClient.HttpCallTypeAndBody(
          computeUri(Hosts.url("https://www.newsstand.example/public/sns/config-2020.json"), null, null)), null);
    }
  };

  /**
   * Serves only updateAllFavourite's PUT of the whole favourites list; its key type is
   * UpdateFavouriteRequest, so its entries stay apart from favouriteParser's.
   */
  public final BackedUriStreamedMap<FavouriteResponseValue, UpdateFavouriteRequest, CallException, PersistenceException> updateFavouriteParser =
      new BackedUriStreamedMap<FavouriteResponseValue, UpdateFavouriteRequest, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {

        @Override
        public KeysAggregator<UpdateFavouriteRequest> computeUri(UpdateFavouriteRequest parameters)
        {
          return generateUri(parameters);
        }

        @Override
        public FavouriteResponseValue parse(UpdateFavouriteRequest inputParameter, Map<String, List<String>> headers,
                                            InputStream inputStream)
            throws CallException
        {
          // Only a null stream yields the empty response here; a present but empty body still goes
          // to Jackson.
          if (inputStream != null)
          {
            FavouriteResponseValue response = jacksonParser.deserializeJson(inputStream, FavouriteResponseValue.class);
            handleWebServiceErrors(response);
            return response;
          }
          return new FavouriteResponseValue();
        }
      };

  /**
   * Same shape as the other map parsers: deserialize, then let handleWebServiceErrors turn an
   * error payload into a CallException before a value is returned.
   */
  public final BackedUriStreamedMap<UserResponseValue, User, CallException, PersistenceException> userParser =
      new BackedUriStreamedMap<UserResponseValue, User, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public UserResponseValue parse(User inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          // getUser asks for identities with include=identities, so the response may carry them.
          UserResponseValue user = jacksonParser.deserializeJson(inputStream, UserResponseValue.class);
          handleWebServiceErrors(user);
          return user;
        }

        @Override
        public KeysAggregator<User> computeUri(User parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Parses identity responses with the same error check as the user parser.
   */
  public final BackedUriStreamedMap<IdentityResponseValue, Identity, CallException, PersistenceException> identityParser =
      new BackedUriStreamedMap<IdentityResponseValue, Identity, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public IdentityResponseValue parse(Identity inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          IdentityResponseValue identity = jacksonParser.deserializeJson(inputStream, IdentityResponseValue.class);
          handleWebServiceErrors(identity);
          return identity;
        }

        @Override
        public KeysAggregator<Identity> computeUri(Identity parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Keyed by Carousel patterns; getCarousels adds user_id only for a known user, so anonymous and
   * per-user lists get separate cache entries.
   */
  public final BackedUriStreamedMap<CarouselResponseValue, Carousel, CallException, PersistenceException> carouselParser =
      new BackedUriStreamedMap<CarouselResponseValue, Carousel, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public CarouselResponseValue parse(Carousel inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          CarouselResponseValue carousels = jacksonParser.deserializeJson(inputStream, CarouselResponseValue.class);
          handleWebServiceErrors(carousels);
          return carousels;
        }

        @Override
        public KeysAggregator<Carousel> computeUri(Carousel parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Keyed by Slide patterns that include the carousel id, so each carousel's slides are cached
   * separately.
   */
  public final BackedUriStreamedMap<SlideResponseValue, Slide, CallException, PersistenceException> slideParser =
      new BackedUriStreamedMap<SlideResponseValue, Slide, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public SlideResponseValue parse(Slide inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          SlideResponseValue slides = jacksonParser.deserializeJson(inputStream, SlideResponseValue.class);
          handleWebServiceErrors(slides);
          return slides;
        }

        @Override
        public KeysAggregator<Slide> computeUri(Slide parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Parses interstitial responses with the same deserialize-then-check sequence.
   */
  public final BackedUriStreamedMap<InterstitialResponseValue, Interstitial, CallException, PersistenceException> interstitialParser =
      new BackedUriStreamedMap<InterstitialResponseValue, Interstitial, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public InterstitialResponseValue parse(Interstitial inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          InterstitialResponseValue interstitials = jacksonParser.deserializeJson(inputStream, InterstitialResponseValue.class);
          handleWebServiceErrors(interstitials);
          return interstitials;
        }

        @Override
        public KeysAggregator<Interstitial> computeUri(Interstitial parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Holds recommended press titles, keyed by press_title_id and, when logged in, user_id.
   */
  public final BackedUriStreamedMap<IssueResponse, Issue, CallException, PersistenceException> issueParser =
      new BackedUriStreamedMap<IssueResponse, Issue, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public IssueResponse parse(Issue inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          IssueResponse issue = jacksonParser.deserializeJson(inputStream, IssueResponse.class);
          handleWebServiceErrors(issue);
          return issue;
        }

        @Override
        public KeysAggregator<Issue> computeUri(Issue parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Shared by both getRecommendedOffers overloads; identical query strings from either overload
   * map to the same cache entry.
   */
  public final BackedUriStreamedMap<OfferResponse, Offer, CallException, PersistenceException> offerParser =
      new BackedUriStreamedMap<OfferResponse, Offer, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public OfferResponse parse(Offer inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          OfferResponse offers = jacksonParser.deserializeJson(inputStream, OfferResponse.class);
          handleWebServiceErrors(offers);
          return offers;
        }

        @Override
        public KeysAggregator<Offer> computeUri(Offer parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Fed by signed requests whose key and signature travel as headers, so the cache key holds only
   * the path and user_id.
   */
  public final BackedUriStreamedMap<WhitelabelResponse, EpresseBaseObject, CallException, PersistenceException> whitelabelsParser =
      new BackedUriStreamedMap<WhitelabelResponse, EpresseBaseObject, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public WhitelabelResponse parse(EpresseBaseObject inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          WhitelabelResponse offers = jacksonParser.deserializeJson(inputStream, WhitelabelResponse.class);
          handleWebServiceErrors(offers);
          return offers;
        }

        @Override
        public KeysAggregator<EpresseBaseObject> computeUri(EpresseBaseObject parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Fed by signed requests for one user and publication.
   */
  public final BackedUriStreamedMap<RightfulResponse, EpresseBaseObject, CallException, PersistenceException> rightfulParser =
      new BackedUriStreamedMap<RightfulResponse, EpresseBaseObject, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public RightfulResponse parse(EpresseBaseObject inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          RightfulResponse offers = jacksonParser.deserializeJson(inputStream, RightfulResponse.class);
          handleWebServiceErrors(offers);
          return offers;
        }

        @Override
        public KeysAggregator<EpresseBaseObject> computeUri(EpresseBaseObject parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Parses subscription responses with the usual error check.
   */
  public final BackedUriStreamedMap<SubscriptionResponse, Subscription, CallException, PersistenceException> subscriptionsParser =
      new BackedUriStreamedMap<SubscriptionResponse, Subscription, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public SubscriptionResponse parse(Subscription inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          SubscriptionResponse offers = jacksonParser.deserializeJson(inputStream, SubscriptionResponse.class);
          handleWebServiceErrors(offers);
          return offers;
        }

        @Override
        public KeysAggregator<Subscription> computeUri(Subscription parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Parses category responses with the usual error check.
   */
  public final BackedUriStreamedMap<CategoryResponseValue, Category, CallException, PersistenceException> categoryParser =
      new BackedUriStreamedMap<CategoryResponseValue, Category, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public CategoryResponseValue parse(Category inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          CategoryResponseValue category = jacksonParser.deserializeJson(inputStream, CategoryResponseValue.class);
          handleWebServiceErrors(category);
          return category;
        }

        @Override
        public KeysAggregator<Category> computeUri(Category parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Its third type parameter is JacksonParsingException rather than CallException, because parse
   * only deserializes and never checks for an error payload.
   */
  public final BackedUriStreamedValue<FavoritesSuggestion, Void, JacksonParsingException, PersistenceException> favoritesSuggestionParser =
      new BackedUriStreamedValue<FavoritesSuggestion, Void, JacksonParsingException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public FavoritesSuggestion parse(Void inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws JacksonParsingException
        {
          // No handleWebServiceErrors call, so an error field in this file is never turned into an
          // exception.
          return jacksonParser.deserializeJson(inputStream, FavoritesSuggestion.class);
        }

        @Override
        public KeysAggregator<Void> computeUri(Void parameters)
        {
          // Like the configuration key, this one comes from a fixed address, so the Void parameter
          // is ignored.
          return WithCacheWSUriStreamParser.SimpleIOStreamerSourceKey.fromUriStreamerSourceKey(new WebServiceClient.HttpCallTypeAndBody(
              computeUri(Hosts.url("https://www.newsstand.example/public/sns/configfavorisprod.json"), null, null)), null);
        }
      };

  /**
   * Used by refreshExtToken; a 403 on its get-token URI is turned into
   * InvalidReminderTokenException by onStatusCodeNotOk before parsing starts.
   */
  public final BackedUriStreamedMap<ExtTokenRefresh, EpresseBaseObject, CallException, PersistenceException> refreshTokenParser =
      new BackedUriStreamedMap<ExtTokenRefresh, EpresseBaseObject, CallException, PersistenceException>(Persistence.getInstance(2), this)
      {
        @Override
        public ExtTokenRefresh parse(EpresseBaseObject inputParameter, Map<String, List<String>> headers, InputStream inputStream)
            throws CallException
        {
          // Returns the raw token payload without the error check used by the other map parsers.
          return jacksonParser.deserializeJson(inputStream, ExtTokenRefresh.class);
        }

        @Override
        public KeysAggregator<EpresseBaseObject> computeUri(EpresseBaseObject parameters)
        {
          return generateUri(parameters);
        }
      };

  /**
   * Field initializers run after the superclass constructor and before the constructor body, and
   * they call the overridable factory; a subclass override therefore runs while that subclass's
   * own fields are still unset.
   */
  public final EnvironmentConfiguration environmentConfiguration = createEnvironnementConfiguration();

  /**
   * Uses the Context held by Koin to install TLS 1.2, so Koin must be started before the first
   * instance is created.
   */
  public EpresseServices()
  {
    super(6000, 6000, true);
    // Lets Jackson read a lone JSON value as a one-element list where the target type is a
    // collection.
    jacksonParser.getObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    TLSProviderKt.installTls12(KoinJavaComponent.get(Context.class));
  }

  @Override
  public void onBeforeHttpRequestExecution(URL absoluteUrl, HttpURLConnection urlConnection, CallType callType)
      throws CallException
  {
    // The superclass prepares the connection first, and then enableSecureSSL is applied to that
    // prepared connection.
    super.onBeforeHttpRequestExecution(absoluteUrl, urlConnection, callType);
    SecureConnectionFactory.enableSecureSSL(urlConnection);
  }

  /**
   * Overridable factory; every request path that reads pointOfSale depends on the UserType given
   * here.
   */
  public EnvironmentConfiguration createEnvironnementConfiguration()
  {
    return new EnvironmentConfiguration(UserType.OTHER);
  }

  @Override
  public final ObjectMapper computeObjectMapper()
  {
    // in order to fuzzy enum values like "COUCOU" v. "coucou"
    ObjectMapper objectMapper = super.computeObjectMapper();
    // An unknown enum string maps to the constant marked with @JsonEnumDefaultValue instead of
    // failing the whole response.
    objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);
    objectMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
    return objectMapper;
  }

  @Override
  public String getContentEncoding()
  {
    // Responses are decoded as UTF-8 by the inherited caller.
    return "UTF-8";
  }

  @Override
  public String getUrlEncoding()
  {
    // Parameters are URL-encoded as ISO-8859-1, which differs from the UTF-8 used to decode
    // responses.
    return "ISO_8859_1";
  }

  @Override
  public boolean onStatusCodeNotOk(String uri, CallType callType, Map<String, String> postParameters, Map<String, String> headers,
                                   String body, HttpURLConnection urlConnection, URL url, int httpCode, String httpMessage, int errorCount)
      throws CallException
  {
    // A 403 counts as an invalid reminder token only when the URI contains "get-token", which
    // matches the path built by refreshExtToken; every other status goes to the superclass
    // handling.
    if (httpCode == 403 && uri.contains("get-token"))
    {
      throw new InvalidReminderTokenException(httpMessage, httpCode);
    }

    return super.onStatusCodeNotOk(uri, callType, postParameters, headers, body, urlConnection, url, httpCode, httpMessage, errorCount);
  }

  /**
   * Retrieves the configuration of the e-services applications
   *
   * @param allowTakeInCache indicates whether the information can be obtained from the cache, or we have to access to the end point
   * @return the configuration of the e-services applications
   * @throws CacheException if something went wrong while accessing to the back
   */
  public Configuration getConfiguration(boolean allowTakeInCache)
      throws CacheException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Calling the configuration file");
    }

    // Every cached getter in this class passes the same retention of 3600000L; this one gives no
    // caching event and no parameter because the key is fixed.
    return configurationParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, null);
  }

  /**
   * Retrieves the configuration of the e-services applications
   *
   * @return the configuration of the e-services applications
   * @throws CacheException if something went wrong while accessing to the back
   */
  public Configuration getConfigurationOnlyFromCache()
      throws CacheException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Calling the configuration file");
    }

    // Reads only the local copy and never calls the network.
    return configurationParser.backed.getOnlyFromCacheValue(true, null);
  }

  /**
   * Retrieves the favorites suggestion file
   *
   * @return the favorites suggestion that we wish
   * @throws CacheException if something went wrong while accessing to the back
   */
  public FavoritesSuggestion getFavoritesSuggestion(boolean allowTakeInCache)
      throws CacheException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Calling the favorites suggestion file");
    }
    // Uses the same fixed-key, same-retention pattern as getConfiguration.
    return favoritesSuggestionParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, null);
  }

  /**
   * Signs in through the native connection end point, the request being signed with the current timestamp.
   */
  public Connexion sso(final String ui, final String serviceType, final String serviceId, final String email,
                       final String firstName, final String lastName, final String data, String vendorId)
      throws CallException, CacheException
  {
    // The timestamp is sent as "cle" and is also the text being signed, so the server can check
    // both values against each other.
    final long timestamp = System.currentTimeMillis();
    Map<String, String> postArgs = new HashMap<>();
    postArgs.put("ui", ui);
    postArgs.put("service_type", serviceType);
    postArgs.put("email", email);
    postArgs.put("prenom", firstName);
    postArgs.put("nom", lastName);
    // vendor_id_android is sent only when the vendor id is non-empty.
    if (!TextUtils.isEmpty(vendorId))
    {
      postArgs.put("vendor_id_android", vendorId);
    }
    postArgs.put("cle", String.valueOf(timestamp));
    String secret = "YOUR_SSO_SECRET";
    // The signature is the hex HMAC-SHA1 of the timestamp text: 20 digest bytes become 40
    // lowercase hex characters.
    try
    {
      String signature = hmacSha1(String.valueOf(timestamp), secret);
      postArgs.put("signature", signature);
    }
    catch (Exception exception)
    {
      // A signing failure is logged and the request still goes out, without a "signature" field.
      if (log.isErrorEnabled())
      {
        log.error("An error occurred while try to compute the SSO url", exception);
      }
    }
    postArgs.put("service_id", serviceId);
    if (!TextUtils.isEmpty(data))
    {
      postArgs.put("data", data);
    }
    // This call does not go through the cache-backed parsers, so nothing from it is cached.
    String wsURL = Hosts.url("https://www.newsstand.example/internaute/connexion/native");

    // The arguments are sent as POST form parameters instead of a JSON body.
    HttpResponse httpResponse = runRequest(wsURL, WebServiceClient.CallType.Post, postArgs, null);

    // The response is parsed without handleWebServiceErrors, so an error payload is returned to
    // the caller as a Connexion.
    Connexion connexion = jacksonParser.deserializeJson(httpResponse.inputStream, Connexion.class);
    return connexion;
  }

  /**
   * POSTs a new edition favourite for the current user; generatePostUri serializes the whole
   * FavouriteRequest to JSON as the body.
   */
  public FavouriteResponseValue addVersionToFavourite(int versionID)
      throws CallException, CacheException
  {
    final FavouriteRequest favourite = new FavouriteRequest();

    favourite.favourites = new FavouriteRequest.Favourite();
    favourite.favourites.favouriteType = FavouriteType.edition;
    favourite.favourites.links = new FavouriteRequest.Favourite.Link();
    favourite.favourites.links.eneideEdition = versionID;
    // Each favourites method reads the user id from UserDatabase through Koin on every call rather
    // than storing it.
    String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    favourite.parameters = new ParametersPattern(HttpMethod.Post).addPath("users").addPath(userId).addPath("favourites");
    // getValue takes the POST path chosen in generateUri because the pattern's method is Post.
    return favouriteParser.getValue(favourite);
  }

  public FavouriteResponseValue deleteFavorite(final String favoriteId)
      throws CallException, CacheException
  {
    final FavouriteRequest favourite = new FavouriteRequest();
    String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    // DELETE with the favourite id as the last path segment and no body.
    favourite.parameters = new ParametersPattern(HttpMethod.Delete).addPath("users").addPath(userId).addPath("favourites").addPath(favoriteId);
    return favouriteParser.getValue(favourite);
  }

  public FavouriteResponseValue getAllFavourite(boolean allowTakeInCache)
      throws CacheException, CallException
  {
    FavouriteRequest parameter = new FavouriteRequest();
    String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    // A pending Favorites token forces a network call even when the caller allows the cache, and a
    // successful fetch discards that token.
    TokenKind token = TokenKind.Favorites;
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("users").addPath(userId).addPath("favourites");
    return favouriteParser.backed.getRetentionValue(fromCache(allowTakeInCache, token), 3600000L,
        computeCachingEvent(token), parameter);
  }

  public FavouriteResponseValue getFavouriteEditions(boolean allowTakeInCache)
      throws CacheException, CallException
  {
    // Unlike getAllFavourite and getFavouriteCategories, this method passes no token, so the
    // caller's allowTakeInCache is used as given.
    FavouriteRequest parameter = new FavouriteRequest();
    String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("users").addPath(userId).addPath("favourites").addQuery("favourite_type",
        "edition");
    return favouriteParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  public FavouriteResponseValue getFavouriteCategories(boolean allowTakeInCache)
      throws CacheException, CallException
  {
    FavouriteRequest parameter = new FavouriteRequest();
    String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    // Filtering by favourite_type gives a different cache key from the unfiltered list.
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("users").addPath(userId).addPath("favourites").addQuery("favourite_type",
        "category");
    // Shares the Favorites token with getAllFavourite, so whichever of the two fetches first
    // discards it, and the other may then read its cached copy.
    TokenKind token = TokenKind.Favorites;
    return favouriteParser.backed.getRetentionValue(fromCache(allowTakeInCache, token), 3600000L,
        computeCachingEvent(token), parameter);
  }

  /**
   * Replaces the user's whole favourites list with a PUT whose JSON body is the serialized
   * UpdateFavouriteRequest.
   */
  public FavouriteResponseValue updateAllFavourite(List<FavouriteRequest.Favourite> favourites)
      throws CacheException, CallException
  {
    UpdateFavouriteRequest favouriteBody = new UpdateFavouriteRequest();
    favouriteBody.favourites = favourites;
    String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    favouriteBody.parameters = new ParametersPattern(HttpMethod.Put).addPath("users").addPath(userId).addPath("favourites");
    return updateFavouriteParser.getValue(favouriteBody);
  }

  public UserResponseValue getUser(boolean allowTakeInCache, final String userId)
      throws CacheException, CallException
  {
    User parameter = new User();

    // include=identities asks the back end to embed the user's identities in the same response.
    parameter.parameters =
        new ParametersPattern(HttpMethod.Get).addPath("users").addPath(userId).addQuery("include", "identities");
    return userParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  public CarouselResponseValue getCarousels(boolean allowTakeInCache, final String userId)
      throws CacheException
  {
    Carousel parameter = new Carousel();
    // The point of sale comes from environmentConfiguration, and type=android is always sent.
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("point_of_sales").addPath(environmentConfiguration.pointOfSale).addPath("carousels").addQuery("type", "android");
    if (userId != null)
    {
      // user_id is part of the query and therefore of the cache key, so each user's carousels are
      // stored apart from the anonymous ones.
      parameter.parameters.addQuery("user_id", userId);
    }
    return carouselParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  public SlideResponseValue getSlides(boolean allowTakeInCache, String carouselID, final String userId)
      throws CacheException
  {
    Slide parameter = new Slide();
    // The carousel id becomes a path segment between "carousels" and "slides".
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("point_of_sales").addPath(environmentConfiguration.pointOfSale).addPath("carousels").addPath(carouselID)
        .addPath("slides").addQuery("type", "android");
    if (userId != null)
    {
      parameter.parameters.addQuery("user_id", userId);
    }
    return slideParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  /**
   * Returns the press titles recommended for the given one, personalized when a user is logged in.
   *
   * @throws CacheException if something went wrong while accessing to the back
   */
  public IssueResponse getRecommendedIssue(boolean allowTakeInCache, String issueID)
      throws CacheException
  {
    Issue parameters = new Issue();
    parameters.parameters = new ParametersPattern(HttpMethod.Get).addPath("point_of_sales")
        .addPath(environmentConfiguration.pointOfSale)
        .addPath("recommended_press_titles")
        .addQuery("press_title_id", issueID);

    // user_id is added only for a logged-in user, so anonymous requests share one cache entry per
    // press title.
    if (KoinJavaComponent.<UserDatabase> get(UserDatabase.class).isUserLoggedIn())
    {
      String userId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
      parameters.parameters.addQuery("user_id", userId);
    }

    return issueParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameters);
  }

  public WhitelabelResponse getWhitelabels(boolean allowTakeInCache)
      throws CacheException
  {
    EpresseBaseObject parameter = new EpresseBaseObject();
    // A signed pattern: the API key is sent only as a header, and the x-api-signature header holds
    // the signing key until generateGetUriSourceKey puts the computed signature in its place.
    parameter.parameters = new ParametersPattern(HttpMethod.Get, 4, true).addPath("whitelabels")
        .addQuery("user_id", KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId())
        .addHeaders("x-api-key","YOUR_API_KEY")
        .addHeaders("x-api-signature","YOUR_API_SECRET");

    return whitelabelsParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  public WhitelabelResponse getWhitelabelsFromCache()
      throws CacheException
  {
    EpresseBaseObject parameter = new EpresseBaseObject();
    parameter.parameters = new ParametersPattern(HttpMethod.Get, 4, true).addPath("whitelabels")
        .addQuery("user_id", KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId())
        .addHeaders("x-api-key","YOUR_API_KEY")
        .addHeaders("x-api-signature","YOUR_API_SECRET");

    // Builds exactly the same pattern as getWhitelabels so that its cache key matches the entry
    // that method stored.
    return whitelabelsParser.backed.getOnlyFromCacheValue(true, null, parameter);
  }

  public RightfulResponse getRightful(boolean allowTakeInCache, final String publicationId)
      throws CacheException
  {
    EpresseBaseObject parameter = new EpresseBaseObject();
    // The user id is a path segment here, not a query parameter, and service_type is fixed to
    // android.
    parameter.parameters = new ParametersPattern(HttpMethod.Get, 4, true).addPath("users")
        .addPath(KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId())
        .addPath("rightful").addQuery("service_type", "android")
        .addQuery("service_id", publicationId).addHeaders("x-api-key","YOUR_API_KEY").addHeaders("x-api-signature","YOUR_API_SECRET") ;

    return rightfulParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  public OfferResponse getRecommendedOffers(boolean allowTakeInCache, final String userId, String issueID)
      throws CacheException
  {
    Offer parameter = new Offer();
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("point_of_sales")
        .addPath(environmentConfiguration.pointOfSale)
        .addPath("recommended_offers");

    // issue_id and user_id are each sent only when non-empty, so an empty string and null give the
    // same request.
    if (!TextUtils.isEmpty(issueID))
    {
      parameter.parameters.addQuery("issue_id", issueID);
    }
    if (!TextUtils.isEmpty(userId))
    {
      parameter.parameters.addQuery("user_id", userId);
    }
    return offerParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  /**
   * -1 means no id; any other value is sent under the issue_id query name.
   */
  public OfferResponse getRecommendedOffers(boolean allowTakeInCache, final String userId, int offerID)
      throws CacheException
  {
    Offer parameter = new Offer();
    parameter.parameters = new ParametersPattern(HttpMethod.Get).addPath("point_of_sales").addPath(environmentConfiguration.pointOfSale)
        .addPath("recommended_offers");

    if (offerID != -1)
    {
      parameter.parameters.addQuery("issue_id", String.valueOf(offerID));
    }
    if (!TextUtils.isEmpty(userId))
    {
      parameter.parameters.addQuery("user_id", userId);
    }
    return offerParser.backed.getRetentionValue(allowTakeInCache, 3600000L, null, parameter);
  }

  /**
   * Retrieves the first offer whose slug is "penelope" among the recommended offers.
   *
   * @return the Penelope {@link Offer}, or <code>null</code> if none could be found
   */
  public Offer retrievePenelopeOffer(boolean allowTakeInCache)
  {
    Offer penelopeOffer = null;
    try
    {
      // A literal null can't bind to the int overload, so this calls the String overload and sends
      // no issue_id. The call goes through WebServicesWrapper.getEpresseServicesInstance() rather
      // than through this object.
      OfferResponse recommendedOffers =
          WebServicesWrapper.getEpresseServicesInstance().getRecommendedOffers(allowTakeInCache, KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId(), null);
      if (recommendedOffers != null && recommendedOffers.offers != null && !recommendedOffers.offers.isEmpty())
      {
        // Null entries are skipped, and the loop stops at the first offer whose slug equals
        // "penelope".
        for (Offer offer : recommendedOffers.offers)
        {
          if (offer == null)
          {
            continue;
          }
          String offerSlug = offer.getSlug();
          if ("penelope".equals(offerSlug))
          {
            penelopeOffer = offer;
            break;
          }
        }
      }
    }
    catch (CacheException cacheException)
    {
      // A CacheException is logged and the method returns null, the same result as when no offer
      // matches.
      if (log.isErrorEnabled())
      {
        log.error("We were unable to retrieve the premium offer for the subscribe button", cacheException);
      }
    }
    return penelopeOffer;
  }

  public UlyssesSubscriptionResponse subscribeToUlysse(final String sas)
      throws CallException
  {
    // The user id is passed to getSASUri along with the configured SAS address and the given sas
    // value.
    final String eneideId = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId();
    String stringURI = AbstractWebViewFragment.getSASUri(WebViewsConfiguration.create().sasUri, eneideId, sas);
    // A plain GET outside the cache; the response is parsed without an error check.
    HttpResponse httpResponse = runRequest(Hosts.url(stringURI), WebServiceClient.CallType.Get, null, null);
    UlyssesSubscriptionResponse ulyssesSubscription = jacksonParser.deserializeJson(httpResponse.inputStream, UlyssesSubscriptionResponse.class);
    return ulyssesSubscription;
  }

  /**
   * Each byte becomes two lowercase hex digits, high nibble first; an empty array gives "".
   */
  public static String bytesToHex(byte[] bytes)
  {
    final char[] hexArray = "0123456789abcdef".toCharArray();
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++)
    {
      // Masking with 0xFF keeps indexes positive: byte -1 gives 255, which becomes "ff", and byte
      // 10 becomes "0a".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * @param text the text to HMAC
   * @param key the key to use while applying the encoding
   * @return the hexadecimal HMAC-SHA1 of the text
   * @throws UnsupportedEncodingException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   */
  public static String hmacSha1(String text, String key)
      throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
  {
    // The key and the text are turned into bytes with getBytes(), which uses the platform's
    // default charset; the result is 40 lowercase hex characters.
    SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(signingKey);
    return bytesToHex(mac.doFinal(text.getBytes()));
  }

  /**
   * Builds the network key and the cache key from the same ParametersPattern, so both describe the
   * same request.
   */
  public final <ParameterType extends EpresseBaseObject> KeysAggregator<ParameterType> generateGetUri(final ParameterType parameters)
  {
    final UriStreamerSourceKey<ParameterType> uriSourceKey = generateGetUriSourceKey(parameters.parameters);
    final IOStreamerSourceKey<ParameterType> ioSourceKey = generateIOSourceKey(parameters.parameters);
    return new KeysAggregator<ParameterType>(parameters).add(Source.UriStreamer, uriSourceKey).add(Source.IOStreamer, ioSourceKey);
  }

  public final <ParameterType extends EpresseBaseObject> KeysAggregator<ParameterType> generateDeleteUri(final ParameterType parameters)
  {
    final UriStreamerSourceKey<ParameterType> uriSourceKey = generateDeleteUriSourceKey(parameters.parameters);
    final IOStreamerSourceKey<ParameterType> ioSourceKey = generateIOSourceKey(parameters.parameters);
    return new KeysAggregator<ParameterType>(parameters).add(Source.UriStreamer, uriSourceKey).add(Source.IOStreamer, ioSourceKey);
  }

  /**
   * Serializes the whole parameters object with this class's ObjectMapper as the JSON body; any
   * failure is logged and gives a null aggregator.
   */
  public final <ParameterType extends EpresseBaseObject> KeysAggregator<ParameterType> generatePostUri(final ParameterType parameters)
  {
    try
    {
      final String requestJson = jacksonParser.getObjectMapper().writeValueAsString(parameters);
      final UriStreamerSourceKey<ParameterType> uriSourceKey = generatePostUriSourceKey(parameters.parameters, requestJson);
      final IOStreamerSourceKey<ParameterType> ioSourceKey = generateIOSourceKey(parameters.parameters);
      if (log.isDebugEnabled())
      {
        // The debug log shows the body together with the full network URI.
        log.debug("Generating jsonRequest=" + requestJson + " for request with uri=" + parameters.parameters.computeUri(Source.UriStreamer));
      }
      return new KeysAggregator<ParameterType>(parameters).add(Source.UriStreamer, uriSourceKey).add(Source.IOStreamer, ioSourceKey);
    }
    catch (Exception e)
    {
      if (log.isErrorEnabled())
      {
        log.error("Unable to generate the POST URI !", e);
      }
      return null;
    }
  }

  /**
   * Same as generatePostUri, but passes the JSON to the PUT key builder and logs no debug line.
   */
  public final <ParameterType extends EpresseBaseObject> KeysAggregator<ParameterType> generatePutUri(final ParameterType parameters)
  {
    try
    {
      final String requestJson = jacksonParser.getObjectMapper().writeValueAsString(parameters);
      final UriStreamerSourceKey<ParameterType> uriSourceKey = generatePutUriSourceKey(parameters.parameters, requestJson);
      final IOStreamerSourceKey<ParameterType> ioSourceKey = generateIOSourceKey(parameters.parameters);
      return new KeysAggregator<ParameterType>(parameters).add(Source.UriStreamer, uriSourceKey).add(Source.IOStreamer, ioSourceKey);
    }
    catch (Exception e)
    {
      if (log.isErrorEnabled())
      {
        log.error("Unable to generate the PUT URI !", e);
      }
      return null;
    }
  }

  public final <ParameterType extends EpresseBaseObject> KeysAggregator<ParameterType> generateUri(final ParameterType parameters)
  {
    // Post, Delete and Put each have their own builder; Get and any other value fall to the GET
    // builder.
    switch (parameters.parameters.httpMethod)
    {
    case Post:
      return generatePostUri(parameters);
    case Delete:
      return generateDeleteUri(parameters);
      case Put:
        return generatePutUri(parameters);
    default:
      return generateGetUri(parameters);
    }
  }

  /**
   * Generates the <code>UriSource</code> for GET HTTP requests.
   */
  public final <ParameterType extends EpresseBaseObject> UriStreamerSourceKey<ParameterType> generateGetUriSourceKey(final ParametersPattern parametersPattern)
  {
    // The URI and the headers are computed only when the library asks this key for them, so the
    // signature is computed at that moment.
    return new UriStreamerSourceKey<ParameterType>()
    {
      @Override
      public HttpCallTypeAndBody computeUri(ParameterType parameters)
      {
        final String computedUri = parametersPattern.computeUri(Source.UriStreamer);
        // The header's current value is passed to generateSignature as the HMAC key, and the
        // result replaces that header in the shared map.
        if(parametersPattern.headers.containsKey("x-api-signature")){
          //Calculate the signature
          parametersPattern.headers.put("x-api-signature",generateSignature(parametersPattern, parametersPattern.headers.get("x-api-signature"),null));
        }
        return new HttpCallTypeAndBody(computedUri, CallType.Get, parametersPattern.headers);
      }
    };
  }

  /**
   * Generates the <code>UriSource</code> for POST HTTP requests.
   */
  public final <ParameterType extends EpresseBaseObject> UriStreamerSourceKey<ParameterType> generatePostUriSourceKey(final ParametersPattern parametersPattern, final String requestJson)
  {
    return new UriStreamerSourceKey<ParameterType>()
    {
      @Override
      public HttpCallTypeAndBody computeUri(ParameterType parameters)
      {
        final String computedUri = parametersPattern.computeUri(Source.UriStreamer);
        // A signed POST is sent without a body or Content-Type, so the parameters reach the server
        // only through the query string.
        if(parametersPattern.headers.containsKey("x-api-signature")){
          //Calculate the signature
          parametersPattern.headers.put("x-api-signature",generateSignature(parametersPattern, parametersPattern.headers.get("x-api-signature"),null));
          return new HttpCallTypeAndBody(computedUri, CallType.Post, parametersPattern.headers, null, null, null);
        }
        else{
          // An unsigned POST sends the serialized JSON and marks it with Content-Type
          // application/json.
          parametersPattern.headers.put("Content-Type", "application/json");
          return new HttpCallTypeAndBody(computedUri, CallType.Post, parametersPattern.headers, requestJson, null, null);
        }
      }
    };
  }

  /**
   * Generates the <code>UriSource</code> for PUT HTTP requests.
   */
  public final <ParameterType extends EpresseBaseObject> UriStreamerSourceKey<ParameterType> generatePutUriSourceKey(final ParametersPattern parametersPattern, final String requestJson)
  {
    return new UriStreamerSourceKey<ParameterType>()
    {
      @Override
      public HttpCallTypeAndBody computeUri(ParameterType parameters)
      {
        final String computedUri = parametersPattern.computeUri(Source.UriStreamer);
        // PUT always sets the JSON Content-Type, whether the request is signed or not.
        parametersPattern.headers.put("Content-Type", "application/json");
        if(parametersPattern.headers.containsKey("x-api-signature")){
          parametersPattern.headers.put("x-api-signature",generateSignature(parametersPattern, parametersPattern.headers.get("x-api-signature"),requestJson));
        }
        return new HttpCallTypeAndBody(computedUri, CallType.Put, parametersPattern.headers, requestJson, null, null);
      }
    };
  }

  /**
   * Generates the <code>UriSource</code> for DELETE HTTP requests.
   */
  public final <ParameterType extends EpresseBaseObject> UriStreamerSourceKey<ParameterType> generateDeleteUriSourceKey(final ParametersPattern parametersPattern)
  {
    return new UriStreamerSourceKey<ParameterType>()
    {
      @Override
      public HttpCallTypeAndBody computeUri(ParameterType parameters)
      {
        final String computedUri = parametersPattern.computeUri(Source.UriStreamer);
        // DELETE passes no headers, so Content-Type or signature entries in the pattern are not
        // sent.
        return new HttpCallTypeAndBody(computedUri, CallType.Delete, null);
      }
    };
  }

  /**
   * Generates the <code>IOStreamerSourceKey</code> for all kind of HTTP requests.
   */
  public final <ParameterType extends EpresseBaseObject> IOStreamerSourceKey<ParameterType> generateIOSourceKey(final ParametersPattern parametersPattern)
  {
    // The cache key is the relative path plus query string from ParametersPattern, shared by every
    // HTTP method.
    return new IOStreamerSourceKey<ParameterType>()
    {
      @Override
      public String computeUri(ParameterType parameters)
      {
        return parametersPattern.computeUri(Source.IOStreamer);
      }
    };
  }

  /**
   * Seed = method in upper case + full URL without query + name and value of each valued query
   * parameter in name order, leaving out x-api-key. The hex HMAC-SHA1 of that seed is then
   * Base64-encoded. For GET on .../v4/whitelabels with user_id=42 the seed ends
   * "whitelabelsuser_id42"; the 40 hex characters encode to 56 Base64 characters.
   */
  public final String generateSignature(ParametersPattern parametersPattern, String paternStringSigned,String body){
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(parametersPattern.httpMethod.name().toUpperCase());
    stringBuilder.append(parametersPattern.getURLWithoutQueries());

    // TreeMap orders the names by natural String order, and a repeated name keeps its last value.
    Map<String,String> params =new TreeMap<String,String>();

    // The query parameters with a value, sorted by name, except the API key
    for (QueryParameter queryParameter : parametersPattern.queryParameters)
    {
      if(queryParameter.parameterValue!=null) {
        if(!queryParameter.parameterName.equals("x-api-key"))
          params.put(queryParameter.parameterName,queryParameter.parameterValue);
      }
    }
    //compute signature
    try {
      Iterator it = params.keySet().iterator();
      while (it.hasNext()){
        String key = (String)it.next();
        stringBuilder.append(key).append(params.get(key));
      }
      String seed = stringBuilder.toString();
      String privateKey = paternStringSigned;
      String signature = EpresseServices.hmacSha1(seed, privateKey);

      // NO_WRAP keeps the header value on one line, since Base64 otherwise inserts line breaks.
      return Base64.encodeToString(signature.getBytes("UTF-8"), Base64.NO_WRAP);
    }
    catch (Exception e){
      // Any failure returns null, which generate*UriSourceKey then stores as the header value.
      return null;
    }

  }
  /**
   * In charge of handling the possible errors that could be generated by the e-services back.
   *
   * @param baseResponse the response that is returned by the API calling
   * @throws CallException when something went wrong
   */
  public final void handleWebServiceErrors(EpresseBaseObject.EpresseBaseResponse baseResponse)
      throws CallException
  {
    // baseResponse must not be null; an exception is thrown only when both the error and its
    // description are present.
    final EpresseBaseObject.EpresseBaseResponse.ErrorType error = baseResponse.error;
    if (error != null && error.description != null)
    {
      int code;
      try
      {
        // A numeric code is kept, so "404" gives 404; a non-numeric or null code makes parseInt
        // throw NumberFormatException and gives -1.
        code = Integer.parseInt(error.code);
      }
      catch (NumberFormatException exception)
      {
        code = -1;
      }
      throw new CallException(error.description, code);
    }
  }

  /**
   * Builds the caching event which discards the given token once the data has been successfully fetched from the back.
   *
   * @param tokenType the token to discard, may be <code>null</code>
   * @return the caching event
   */

  public final CachingEvent computeCachingEvent(final TokenKind tokenType)
  {
    // Only a successful fetch from the network discards the token; a failed fetch keeps it, so the
    // next fromCache call forces a network call again.
    return new CachingEvent()
    {
      @Override
      public void onUriStreamParser(Cacher.Status status)
      {
        if (status == Cacher.Status.Success && tokenType != null)
        {
          EpresseApplication.getTokenKeeper().discardToken(tokenType);
        }
      }

      // Events from the local store are ignored, so reading the cache never discards a token.
      @Override
      public void onIOStreamer(Cacher.Status status)
      {
      }
    };
  }

  // Cache helper methods

  public final boolean fromCache(boolean originalFromCache, TokenKind tokenKind)
  {
    // The logged message has an opening quote but no closing one.
    if (log.isDebugEnabled())
    {
      log.debug("TokenKind : '" + tokenKind);
    }
    if (tokenKind == null)
    {
      // We return the passed value
      return originalFromCache;
    }

    // Allow and token missing gives true; allow and token pending gives false, which forces a
    // network call; disallow always gives false.
    return originalFromCache && EpresseApplication.getTokenKeeper().missesToken(tokenKind);
  }

  public ExtTokenRefresh refreshExtToken(final String deviceID, final String ozeTokenID) throws CallException, CacheException
  {
    EpresseBaseObject parameters = new EpresseBaseObject();
    // An unsigned POST to v4 users/get-token/app, with device_id and reminder_token in the query
    // after the API key; the JSON of the empty EpresseBaseObject is sent as the body.
    parameters.parameters = new ParametersPattern(HttpMethod.Post, 4).addPath("users")
        .addPath("get-token").addPath("app")
        .addQuery("device_id", deviceID)
        .addQuery("reminder_token", ozeTokenID);

    return refreshTokenParser.getValue(parameters);
  }

  /**
   * Used to cleanup from any data that is recorded in cache, so as they won't be available anymore once the user is
   * logged out.
   */
  public void cleanAfterLogout()
  {
    // Only these seven caches are emptied; configuration, favourites suggestion, whitelabels,
    // rightful, subscriptions, categories, interstitials, token refresh and favourite updates keep
    // their entries.
    favouriteParser.backed.empty();
    userParser.backed.empty();
    identityParser.backed.empty();
    carouselParser.backed.empty();
    slideParser.backed.empty();
    issueParser.backed.empty();
    offerParser.backed.empty();
  }
}
