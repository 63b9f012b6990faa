/*
 * Fixes the reply payload to an Array of Score so Gson can parse list replies.
 */
package com.renlario.hyapp.model;

public class ScoresR extends Response<Array<Score>> {
}
