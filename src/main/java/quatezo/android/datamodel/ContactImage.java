package quatezo.android.datamodel;

/**
 * Record of a stored contact picture: the contact's bookId and when the picture was fetched
 * (milliseconds). The picture itself lives in the ContactImageCache.
 */
public class ContactImage {

  public String bookId = "";
  public long retrievedOn = 0L;

  public ContactImage() {
  }

  public ContactImage(String bookId, long retrievedOn) {
    this.bookId = bookId;
    this.retrievedOn = retrievedOn;
  }
}
