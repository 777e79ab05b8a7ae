/*
 * Turns an enum tag into an object that also carries an issue id and a modal sign-in flag, so the
 * object can be serialized and compared by value. The public static constants are single shared
 * instances, so a value written to issueId or isModalSignin on one of them is seen by every holder
 * of that constant.
 */
package com.evdarix.standalone.app.giepresse.app;

import java.io.Serializable;
import java.util.Objects;

public class TokenKind implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Private, so other code gets instances from the constants below or by deserialization.
     */
    private TokenKind(TokenKindType type) {
        tokenKindType = type;
    }

    public enum TokenKindType {
        UserIdentifiers,
        FinalIdentification,
        Favorites,
        Purchases,
        ShowSpecialOffers,
        RefreshArticleWebView,
        UserTypeChange,
    }

    public static final TokenKind UserIdentifiers = new TokenKind(TokenKindType.UserIdentifiers);
    public static final TokenKind FinalIdentification = new TokenKind(TokenKindType.FinalIdentification);
    public static final TokenKind Favorites = new TokenKind(TokenKindType.Favorites);
    public static final TokenKind Purchases = new TokenKind(TokenKindType.Purchases);
    public static final TokenKind UserTypeChange = new TokenKind(TokenKindType.UserTypeChange);
    public static final TokenKind ShowSpecialOffers = new TokenKind(TokenKindType.ShowSpecialOffers);
    /**
     * This constant's name differs from its type, so toString yields "RefreshArticleWebView".
     */
    public static final TokenKind RefreshPanoramaWebView = new TokenKind(TokenKindType.RefreshArticleWebView);

    public final TokenKindType tokenKindType;
    /**
     * Stays -1 until a caller assigns it.
     */
    public int issueId = -1;
    public boolean isModalSignin;

    @Override
    public String toString() {
        // Returns only the type name and leaves out issueId and isModalSignin.
        return tokenKindType.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TokenKind)) return false;
        TokenKind tokenKind = (TokenKind) o;
        // All three fields take part, so two tokens of the same type but with different issueId
        // values are unequal; hashCode hashes the same three fields to stay consistent with this.
        return issueId == tokenKind.issueId && isModalSignin == tokenKind.isModalSignin && tokenKindType == tokenKind.tokenKindType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tokenKindType, issueId, isModalSignin);
    }
}
