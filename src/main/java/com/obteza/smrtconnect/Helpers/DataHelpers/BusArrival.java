/*
 * Holds one bus service's arrival data as a string map under fixed keys, so it can be passed
 * wherever a HashMap<String, String> is expected. Each constructor fills a different set of keys
 * and the getters read them back; a key the chosen constructor did not put returns null.
 * getArrivalTime turns the next and following arrival values into one HTML string with colour
 * tags.
 */
package com.obteza.smrtconnect.Helpers.DataHelpers;

import java.util.HashMap;

public class BusArrival extends HashMap<String, String> {

  public BusArrival(String nextBus, String subSeqBus, String nextBusLoad, String subSeqBusLoad) {
    put("next_bus", nextBus);
    put("subseq_bus", subSeqBus);
    put("next_bus_load", nextBusLoad);
    put("subseq_bus_load", subSeqBusLoad);

  }

  /**
   * Arguments are stored in the order given; operator is not set here, so getOperator returns null
   * for objects built this way.
   */
  public BusArrival(String busNo, String lastStop, String nextBus, String subSeqBus, String nextBusLoad, String subSeqBusLoad, String nextBusAcc, String subSeqBusAcc) {
    put("service_num", busNo);
    put("TerminatingStop", lastStop);
    put("next_bus", nextBus);
    put("subseq_bus", subSeqBus);
    put("next_bus_load", nextBusLoad);
    put("subseq_bus_load", subSeqBusLoad);
    put("next_bus_accessibility", nextBusAcc);
    put("subseq_bus_accessibility", subSeqBusAcc);
  }

  public BusArrival(String busNo, String lastStop, String operator, String nextBus, String subSeqBus, String nextBusLoad, String subSeqBusLoad, String nextBusAcc, String subSeqBusAcc) {
    put("service_num", busNo);
    put("TerminatingStop", lastStop);
    put("operator", operator);
    put("next_bus", nextBus);
    put("subseq_bus", subSeqBus);
    put("next_bus_load", nextBusLoad);
    put("subseq_bus_load", subSeqBusLoad);
    put("next_bus_accessibility", nextBusAcc);
    put("subseq_bus_accessibility", subSeqBusAcc);
  }


  /**
   * Arguments are matched to keys by position, not by parameter name: the second one,
   * subseqBus2Accessibility, goes under subseq_bus_accessibility, which getSubSeqBusAcc returns.
   * The status, originatingStop and subseq_bus3 keys have no getter here and are read with get.
   */
  public BusArrival(String status, String subseqBus2Accessibility, String subseqBus, String nextBusAccessibility, String subseqBus3, String TerminatingStop, String subseqBus3Accessibility, String nextBus, String subseqBusLoad, String originatingStop, String service_num, String operator, String nextBusLoad, String status_message, String subseqBus3Load) {
    put("status", status);
    put("subseq_bus_accessibility", subseqBus2Accessibility);
    put("subseq_bus", subseqBus);
    put("next_bus_accessibility", nextBusAccessibility);
    put("subseq_bus3", subseqBus3);
    put("TerminatingStop", TerminatingStop);
    put("subseq_bus3_accessibility", subseqBus3Accessibility);
    put("next_bus", nextBus);
    put("subseq_bus_load", subseqBusLoad);
    put("originatingStop", originatingStop);
    put("service_num", service_num);
    put("operator", operator);
    put("next_bus_load", nextBusLoad);
    put("status_message", status_message);
    put("subseq_bus3_load", subseqBus3Load);

  }



  public String getBusNo() {
    return get("service_num");
  }

  public String getLastStop() {
    return get("TerminatingStop");
  }

  public String getNextBus() {
    return get("next_bus");
  }

  public String getNextBusAcc() {
    return get("next_bus_accessibility");
  }

  public String getNextBusLoad() {
    return get("next_bus_load");
  }

  public String getOperator() {
    return get("operator");
  }

  public String getSubSeqBus() {
    return get("subseq_bus");
  }

  public String getSubSeqBusAcc() {
    return get("subseq_bus_accessibility");
  }

  public String getSubSeqBusLoad() {
      return get("subseq_bus_load");
  }

  /**
   * next_bus and subseq_bus must both be non-null, because a switch on a null String throws
   * NullPointerException. Every constructor puts both keys, but a null argument or a later put can
   * still leave null there.
   */
  public String getArrivalTime() {
      String nTime;
      String sTime;

      // check if it is arriving
      switch(get("next_bus")) {
          // "Arr" and "Ar" are shown in green with no unit, an empty value stays empty, "N/A" is
          // shown as is, and any other value is taken as minutes.
          case "Arr":
          case "Ar":
              nTime = "<font color='#39B44A'>" + get("next_bus") + "</font>";
              break;

          case "":
              nTime = "";
              break;

          case "N/A":
              nTime = get("next_bus");
              break;

          default:
              nTime = get("next_bus") + " <font color='#666666'>min</font>";
              break;
      }

      switch(get("subseq_bus")) {
          case "Arr":
          case "Ar":
              sTime = "<font color='#39B44A'>" + get("subseq_bus") + "</font>";
              break;

          case "":
              sTime = "";
              break;

          case "N/A":
              sTime = get("subseq_bus");
              break;

          default:
              sTime = get("subseq_bus") + " <font color='#666666'>min</font>";
              break;
      }

      // HTML-formatted text
    return  nTime + " , " + sTime;
  }
}
