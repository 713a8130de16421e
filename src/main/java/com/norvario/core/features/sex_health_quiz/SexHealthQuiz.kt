/*
 * Saves and reloads two string lists for the quiz through the TransactionCoordinator singleton,
 * under the "SexHealthQuiz" group with the keys "CachedFields" and "CachedInfo". Each cache
 * function has a matching load function that reads the same key back, or returns null when nothing
 * is stored.
 */
package com.norvario.core.features.sex_health_quiz

import com.norvario.core.base.coordinators.TransactionCoordinator

fun cacheSexHealthQuiz(cacheList: MutableList<String>) {
  TransactionCoordinator.getInstance()
    .cache("SexHealthQuiz", "CachedFields", cacheList)
}

// Empty cached entries are returned as null
fun loadSexHealthQuizCache(): MutableList<String?>? {
  var cacheList: MutableList<String?>? = null
  // The entry is read twice, first to test for null and then to cast it; the cast to List<String>
  // is unchecked, so element types are not verified here.
  if (TransactionCoordinator.getInstance().load("SexHealthQuiz", "CachedFields") != null ) {
    val cachedList: List<String> =
      TransactionCoordinator.getInstance().load("SexHealthQuiz", "CachedFields") as List<String>
    cacheList = mutableListOf()

    for (cache in cachedList) {
      // For example, a stored list ["Yes", ""] loads as ["Yes", null].
      if (cache.length > 0) {
        cacheList.add(cache)
      } else {
        cacheList.add(null)
      }
    }
  }
  return cacheList
}
fun cacheSexHealthInfo(cacheInfo: MutableList<String>) {
  TransactionCoordinator.getInstance()
    .cache("SexHealthQuiz", "CachedInfo", cacheInfo)
}

// Empty cached entries are returned as null
fun loadSexHealthInfoCache(): MutableList<String?>? {
  var cacheList: MutableList<String?>? = null
  if (TransactionCoordinator.getInstance().load("SexHealthQuiz", "CachedInfo") != null ) {
    val cachedList: List<String> =
      TransactionCoordinator.getInstance().load("SexHealthQuiz", "CachedInfo") as List<String>
    cacheList = mutableListOf()

    for (cache in cachedList) {
      if (cache.length > 0) {
        cacheList.add(cache)
      } else {
        cacheList.add(null)
      }
    }
  }
  return cacheList
}
