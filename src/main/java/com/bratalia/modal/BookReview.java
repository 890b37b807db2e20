package com.bratalia.modal;

/**
 * A reader's review of a book, as listed on the intro page.
 */
public class BookReview {
}
