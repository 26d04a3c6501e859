/*
 * Decides whether the device needs special compatibility handling and caches the answer in static
 * fields after the first call. A device qualifies if its SystemInfo signature starts with any
 * entry in deviceSignatures, or if Build.MODEL exactly equals an entry in modelNames. It also
 * qualifies if SystemInfo reports it as a compat device.
 */
package com.elvator.desktop;

import android.os.Build;

import com.elvator.common.SystemInfo;

/**
 * 特殊设备兼容
 */
public class DeviceCompat {
	/**
	 * Entries are matched as prefixes, so an entry ending in an underscore matches every signature
	 * that begins with it, whatever follows.
	 */
	static String deviceSignatures[] = { "GiONEE_W900_GiONEE",
			"Samsung_SM_W2015_MSM8612", "U W2015_U W2015_U W2015",
			"samsung_SM-W2015", "samsung_SM-W2015_SM-W2015",
			"GiONEE_GiONEE GN600_", "alps_TM1_ratech72_wet_rlk_lca",
			"samsung_GT-B5510_GT-B5510", "Sony Ericsson_SK17i_SK17i_1250-2205",
			"HTC_HTC A810e_htc_chacha", "samsung_GT-B5330_", "GiONEE_W800_GiONEE",
			"Philips_Philips T939_", "Changhong_Changhong A9800",
			"Spreadtrum_DESAY TS928", "alps_W9388_W9388",
			"uniscope_U W2014_U W2014", "GiONEE_W808_GiONEE",
			"alps_UNISTAR Q168_kpt72_wet_jb3", "Lenovo_LenovoA588t_LenovoA588t",
			"samsung_SCH-W789_hennessy3gduosctc", "NIAO_K13_Z5",
			"Tangwei_TW2015", "xiangmi_W518_xiangmi",
			"KJ_KONKA K77_msm8x25q_n378_k77", "GiONEE_W900S_W900S",
			"Uniscop_U W2015_U W2015", "alps_MY-2016_MY-2016",
			"alps_DM-2016_DM-2016", "OUKI_T77_T77", "GiONEE_W909_W909",
			"alps_HT-F8_full_nx35asm", "JKL_JKL A28_JKL A28",
			"NOAIN_NOAIN X7-C_NOAIN_X7-C", "N11_N11_N11", "alps_HT-F8_HT-F8",
			"samsung_SM-W2016_royceltectc", "samsung_SM-G1600_eliteltezc",
			"Coobe X909_Coobe X909_Coobe X909", "alps_HC15_HC15",
			"SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc",
			"Acme_DM2017_msm8909", "Acme_DM2018_msm8909",
			"samsung_SM-W2017_veyronltectc", "SGMSGMS_V5+_V5+",
			"samsung_SM-G1650_elitexltezc", "samsung_SM-W2018_kellyltezc",
			"Philips_Philips S351F_S351F_CN", "samsung_SM-W2019_lykanltezc",
			"Acme_DM2019_full_k62v1_64_bsp", "Acme_MIWANG M2s_full_k62v1_64_bsp",
			"samsung_SM-G9298_venenoltezc",	"Acme_MIWANG M2s_zx20",
			"samsung_SM-W2019_W2019" };
	/**
	 * Unlike the signatures, these must equal Build.MODEL exactly.
	 */
	static String modelNames[] = { "U2013", "SCH-W2013", "DESAY TS928", "W2014",
			"M678A", "W601", "W789", "TM1", "U W2014" };

	private static boolean special = false;
	private static boolean checked = false;

	public static boolean isKnownDevice() {
		if (!checked) {
			boolean found = false;
			for (int i = 0; i < deviceSignatures.length; i++) {
				if (SystemInfo.getDeviceSignature().startsWith(
						deviceSignatures[i])) {
					found = true;
					special = true;
					break;
				}
			}
			if (!found) {
				for (int i = 0; i < modelNames.length; i++) {
					if (Build.MODEL.equals(modelNames[i])) {
						special = true;
						break;
					}
				}
			}
			// This runs even when a list already matched; it can only turn the result on, never
			// off.
			if (SystemInfo.isCompatDevice()) {
				special = true;
			}
			// Later calls skip the scan and return the cached value.
			checked = true;
		}
		return special;
	}
}
