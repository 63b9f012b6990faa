/*
 * Response whose payload is a single OrderLocationLogs.
 */
package com.renlario.hyapp.model;

public class OrderLocationLogsR extends Response<OrderLocationLogs> {
}
