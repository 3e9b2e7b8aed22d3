package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@code <storage>} element of the analytics task: the storage types nested in it.
 */
public class AnalyticsAllStorageParameters {

   private final List<AnalyticsStorageParameters> storages = new ArrayList<AnalyticsStorageParameters>();

   public List<AnalyticsStorageParameters> getActualStorages() {

      return Collections.unmodifiableList(storages);
   }

   public void addElasticsearch(ElasticSearchParameters elasticsearch) {

      storages.add(elasticsearch);
   }

}
