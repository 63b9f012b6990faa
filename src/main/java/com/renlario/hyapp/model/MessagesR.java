/*
 * Response whose payload is an Array page of Message records.
 */
package com.renlario.hyapp.model;

public class MessagesR extends Response<Array<Message>>{
}
