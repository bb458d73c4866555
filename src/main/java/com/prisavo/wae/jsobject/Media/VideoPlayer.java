/*
 * Adds no members, exposing VideoPlayerOld's behaviour under the VideoPlayer name.
 */
package com.prisavo.wae.jsobject.Media;

public class VideoPlayer extends VideoPlayerOld
{

}
