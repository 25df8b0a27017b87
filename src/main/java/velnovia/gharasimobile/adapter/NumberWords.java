/*
 * Spells a number in Arabic words. toArabicWords pads the number to twelve digits and splits it
 * into four three-digit groups; each group is spelled by groupToWords and given its scale word.
 * Groups are joined with " و ", and a group of zero adds nothing.
 */
package velnovia.gharasimobile.adapter;

import java.text.DecimalFormat;

public class NumberWords {

    /**
     * Indexed by the tens digit; index 0 is empty so that a zero tens digit adds no word.
     */
    private static final String[] tensNames = {
            "",
            " عشرة",
            " عشرين",
            " ثلاثين",
            " اربعين",
            " خمسين",
            " ستين",
            " سبعون",
            " ثمانون",
            " تسعين"
    };

    /**
     * Covers 0 to 19 directly, because those do not follow the units-plus-tens pattern.
     */
    private static final String[] numNames = {
            "",
            " واحد",
            " اثنين",
            " ثلاثة",
            " اربعة",
            " خمسة",
            " ستة",
            " سبعة",
            " ثمانية",
            " تسعة",
            " عشرة",
            " احدى عشر",
            " اثنى عشر",
            " ثلاثة عشر",
            " اربعة عشر",
            " خمسة عشر",
            " ستة عشر",
            " سبعة عشر",
            " ثمانية عشر",
            " تسعة عشر"
    };

    /**
     * Spells 0 to 999 and gives "" for 0. For example, 345 gives numNames[3] + " مائة و " +
     * numNames[5] + " و " + tensNames[4]: hundreds first, then units, then tens.
     */
    private static String groupToWords(int number) {

        String soFar = "";

        // First get units and tens
        if (number % 100 < 20) {
            // Below 20 one lookup covers both digits. For example, 112 gives numNames[12], leaving
            // 1 for the hundreds.
            soFar = numNames[number % 100];
            number /= 100;
        } else {
            soFar = numNames[number % 10];
            number /= 10;

            if (!soFar.equals("")) {

                soFar = soFar + " و " + tensNames[number % 10];
            } else {

                soFar = soFar + tensNames[number % 10];
            }

            number /= 10;
        }

        if (number == 0) {
            return soFar;
        }

        // 100 and 200 have their own words rather than a digit word with " مائة".
        if (number == 1) {
            if (!soFar.equals("")) {

                return " مائة" + " و " + soFar;
            } else {

                return " مائة" + soFar;
            }
        }

        if (number == 2) {

            if (!soFar.equals("")) {

                return " مائتين" + " و " + soFar;
            } else {

                return " مائتين" + soFar;
            }
        }

        if (!soFar.equals("")) {

            // From 300 up, the digit word goes before " مائة".
            return numNames[number] + " مائة" + " و " + soFar;
        } else {

            return numNames[number] + " مائة" + soFar;
        }

    }

    public static String toArabicWords(long number) {

        // Zero needs its own word, because every group of zero spells as "".
        if (number == 0) {
            return "صفر";
        }

        String num = Long.toString(number);

        DecimalFormat formatter = new DecimalFormat("000000000000");
        // The pattern only works if the value fits in twelve digits, so that each of the four
        // substrings holds exactly one group. For example, 2005000 becomes "000002005000": groups
        // 0, 2, 5 and 0.
        String paddedNum = formatter.format(number);

        int billions = Integer.parseInt(paddedNum.substring(0, 3));
        int millions = Integer.parseInt(paddedNum.substring(3, 6));
        int hundredThousands = Integer.parseInt(paddedNum.substring(6, 9));
        int thousands = Integer.parseInt(paddedNum.substring(9, 12));

        String tradBillions;

        switch (billions) {
            case 0:
                tradBillions = "";
                break;

            case 1:
                tradBillions = groupToWords(billions)
                        + " مليار ";
                break;

            default:
                tradBillions = groupToWords(billions) + " مليار ";

        }

        String result = tradBillions;

        String tradMillions;

        switch (millions) {
            case 0:
                tradMillions = "";
                break;

            case 1:
                tradMillions = groupToWords(millions) + " مليون ";
                break;

            default:
                tradMillions = groupToWords(millions) + " مليون ";

        }

        if (!tradMillions.equals("") && !result.equals("")) {

            result += " و " + tradMillions;
        } else {
            result += tradMillions;
        }

        String tradHundredThousands;

        // This is the thousands group. The values 1 and 2 use fixed words, and any other value is
        // spelled by groupToWords with " ألف" after it.
        switch (hundredThousands) {

            case 0:
                tradHundredThousands = "";
                break;

            case 1:
                tradHundredThousands = "ألف ";
                break;

            case 2:
                tradHundredThousands = "الفين ";
                break;

            default:
                tradHundredThousands = groupToWords(hundredThousands)
                        + " ألف ";

        }

        if (!tradHundredThousands.equals("") && !result.equals("")) {

            result += " و " + tradHundredThousands;
        } else {
            result += tradHundredThousands;
        }

        String tradThousand;
        // A last group of zero spells as "", so for 2005000 nothing is added after the thousands.
        tradThousand = groupToWords(thousands);

        if (!tradThousand.equals("") && !result.equals("")) {

            result += " و " + tradThousand;
        } else {
            result += tradThousand;
        }

        return result;
    }

}
