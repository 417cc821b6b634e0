// The score-submission URL: the community address with the score, the language and the timing fields.
public final class StringFormatter {

    static String communityUrl;
    static long startTime;
    static int firstKeyTime;
    static int keySeed;

    public static String format(int score, String language) {
        // communityUrl must be set before the first call.
        StringBuffer url = new StringBuffer(communityUrl);
        // Uses '?' for the first parameter unless the address already has a query, then '&'.
        url.append(communityUrl.indexOf('?') < 0 ? '?' : '&');
        url.append("score=").append(score);
        url.append("&lang=").append(language);
        url.append("&start=").append(startTime);
        url.append("&key=").append(firstKeyTime);
        url.append("&seed=").append(keySeed);
        return url.toString();
    }
}
