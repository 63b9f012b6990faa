/*
 * Response whose payload is a list of Address records.
 */
package com.renlario.hyapp.model;

import java.util.List;

public class AddressesR extends Response<List<Address>> {
}
