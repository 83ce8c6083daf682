package cz.talsator.massdkandroid.Rest;

/**
 * The banner shown in the big banner dialog for a promotion; its URL is a page.
 */
public class BigBanner extends Banner {
}
