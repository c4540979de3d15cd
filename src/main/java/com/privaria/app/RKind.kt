/*
 * Fixed set of five kinds an RBlock's kind field can take.
 */
package com.privaria.app

enum class RKind { HEAD, BODY, QURAN, NOTE, SMALL }
