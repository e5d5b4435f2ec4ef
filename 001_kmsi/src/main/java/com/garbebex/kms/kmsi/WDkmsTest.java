/*
 * JUnit 3 tests against the key service: each test gets the IKms singleton, connects with Host,
 * port and Host, makes one or more calls with Host as the last argument, checks the results
 * against fixed strings, and then calls disconn(Host). An IKmsException is printed rather than
 * failed, and it skips the disconn call that follows it. JUnit 3 runs only public methods whose
 * names start with "test", so the "atest" methods run only when called directly. MyThread calls
 * eight of these methods on one instance in an endless loop.
 */
package com.garbebex.kms.kmsi;

import junit.framework.TestCase;

public class  WDkmsTest extends TestCase {
    /**
     * The system property kms.host overrides the built-in host; the same value is passed both as
     * the address and as the last argument of every call.
     */
    static String Host=System.getProperty("kms.host", "10.0.73.109");
    static int port=5050;
    static int MAXLOOP_TIME = 100000;
    /**
     * Makes a single decrypt call and prints the result, then sleeps 3600000 ms, one hour, before
     * returning.
     */
    public static void main(String[] args) {
        try{
            System.out.print("testGenerateCompKey start\n");
            IKms  ki = IKms.getInstance();
            try {
                ki.connect(Host,port,Host);
                String str = ki.decrypt("A000000000006685",IKms.DES_ECB,"FA035842F519D637",Host);
                System.out.println(str);
                ki.disconn(Host);
            } catch (IKmsException e) {
                System.out.println(" testEncrypt "+e.getMessage());
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        try {
			Thread.sleep(3600000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        return;
    }

    /**
     * A service error (IKmsException) is printed; any other exception fails the test.
     */
    public void testDigest(){
        System.out.print("testDigest start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            String str ;
            // The same input is digested twice. The expected results are 40 and 32 hex characters,
            // 20 and 16 bytes, which are the output sizes of SHA-1 and MD5.
            str = ki.digest(IKms.SHA_1,"4142434445464748494A4B4C4D4E4F505152535455565758595A616263646566676869"+
                    "6A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A"
                    ,Host);
            assertEquals(str,"50F6FAC13593409792E02EC8D57C2702CA43FA7E");

            str = ki.digest(IKms.MD5,"4142434445464748494A4B4C4D4E4F505152535455565758595A616263646566676869"+
                    "6A6B6C6D6E6F707172737475767778797A4142434445464748494A4B4C4D4E4F505152535455565758595A"
                    ,Host);
            assertEquals(str,"25616647D1DC04F24EFE752BE369FD8F");

            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println("testDigest "+e.getMessage());
        } catch (Exception e) {
            fail("testDigest "+e);
        }
    }

    /**
     * Only IKmsException is caught here, so any other exception propagates and JUnit reports it as
     * an error.
     */
    public void testEncrypt(){
        System.out.print("testEncrypt start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // An input of 18 hex characters (9 bytes) is expected to give 32 hex characters, two
            // 8-byte DES blocks.
            String str = ki.encrypt("A000000000006685",IKms.DES_ECB,"083132333435363738",Host);
            System.out.println(str);
            assertEquals(str,"EB5E1DCFA708FDEC412A6BC0D06A4EA7");

            // The CBC form takes an extra 16-hex-character argument. This output, for this input,
            // is the ciphertext that testDecrypt's ECB case decrypts back to the same input.
            str = ki.encrypt("A000000000006685",IKms.DES_CBC,"1122334455667788","0000000000000000",Host);
            assertEquals(str,"A0F180047E2A3357");

            // Only the length is checked: 512 hex characters, that is 256 bytes.
            str = ki.encrypt("A000000000006685", IKms.RSA,"1122334455667788", "01", Host);
            assertEquals(str.length(),512);

            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }
    
    /**
     * The lowercase letter after "test" still matches JUnit 3's name rule, so this method runs on
     * every pass, although it prints "testDecrypt" labels.
     */
    public void testgetkey(){
        System.out.print("testDecrypt start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            String str = ki.getkey("A000000000006685",Host);
            assertEquals(str,"4061E28AF68BAB654171B37EA5DEAD0F");
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testDecrypt "+e.getMessage());
        }
    }
    
    public void testDecrypt(){
        System.out.print("testDecrypt start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // This is the inverse of testEncrypt's CBC vector: that result, decrypted here, must
            // give back 1122334455667788.
            String str = ki.decrypt("A000000000006685",IKms.DES_ECB,"A0F180047E2A3357",Host);
            assertEquals(str,"1122334455667788");

            str = ki.decrypt("A000000000006685",IKms.DES_CBC,"EBE3700A2F370826","0000000000000000",Host);
            assertEquals(str,"9AF2BA1513199F08");

            // Uses a different key id and the same trailing "01" argument as testEncrypt's RSA
            // call, and expects the 8-byte plaintext used throughout the class.
            str = ki.decrypt("000000",IKms.RSA,"6BB150F978790C94D42B2C93FB6BAD9610D6F7CCBDE2BD1EADE6E250D952822A708725ED873F04CAE605D76D78401F1B24E09C5243B2314C5315535AA88FBE9"+
                    "0FCEC474D934D965DBE611E1A906F6AA72931C6758D67428703A72E63E23B1CE2FD6AD773612DF6BAA457949E1C747ABC736F5E8ED41FC9DDD3114D3AC35B96B62D"+
                    "A347FE0DBDB6116ACE7E49AF3FC3757080819DA3343E6FD51193913B388FAF8DB67F78F279645FAF67261A6C5966BA91CF5C07CC0CD756EB24B5A4B0163D2B193B5D"+
                    "88453EBB2DF5ACC97608C2766909DE0FF369A6C035ED6C26C631F82EBD0F19F677A5A54EB9A904307DA604F0C44C8E31A6BB336937661795D940F3C776","01",Host);

            assertEquals(str,"1122334455667788");

            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testDecrypt "+e.getMessage());
        }
    }

    public void testDeriveKey(){
        System.out.print("testDeriveKey start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // The first 16 hex characters of this 32-character result equal the CBC result below
            // and testEncrypt's CBC output for the same input.
            String str = ki.deriveKey("A000000000006685",IKms.DES_ECB,"1122334455667788",Host);
            assertEquals(str,"A0F180047E2A33575DC54F91F21439B5");

            str = ki.deriveKey("A000000000006685",IKms.DES_CBC,"1122334455667788",Host);
            assertEquals(str,"A0F180047E2A3357");

            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testDeriveKey "+e.getMessage());
        }
    }

    public void testGenerateRandom(){
        System.out.print("testGenerateRandom start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Asks for 8 and checks only the length: 16 hex characters, two per byte.
            String str = ki.generateRandom(8,Host);
            assertEquals(str.length(),16);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println("testGenerateRandom "+e.getMessage());
        }
    }

    public void testSign(){
        System.out.print("testSign start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // A DES_MAC of one 8-byte block is expected as 8 hex characters; testVerify checks
            // this same value.
            String str = ki.sign("A000000000006685",IKms.DES_MAC,"1122334455667788","0000000000000000",Host);
            assertEquals(str,"4A446D13");
            
            // The input is the SHA-1 result expected in testDigest, signed with the same key id,
            // algorithm and trailing argument.
            str = ki.sign("A000000000006685",IKms.DES_MAC,"50F6FAC13593409792E02EC8D57C2702CA43FA7E","0000000000000000",Host);
            assertEquals(str,"740F8C4CAC7E856BC674D740D2590CC07F789EDF5E19B353CEC54CD372ECFF5E9E2336B05A02487F137031E651A7F8623BCE61F4F19656268B4574DEB55342C4FFF27A9CDAE0A705DEAF34C7333908C424DE4D57D69D545FE35F39AB7BDDA7C6AE96361C5C99DF11AD7D3C6E304D3FE4AE8C23756DB0A7904F428F3256B2F44150B6EBAE45BF0AAA952DB1A83DB998F424B57B81828E402412D8A992E6BE02203C59E5F7BD0B79F60B6D965F4B038EAD8F77C6B391BD2B74E61BA9AB10D4D5A881FB8719F025E26F072401DF53F940378D034BD28AD66D97B071AEFD02980924AF35C1EFE05CBB71F10C060559444A032ED1B68CB9CE2BF47BAC3B9667090013");

            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println("testSign "+e.getMessage());
        }
    }

    public void testVerify(){
        System.out.print("testVerify start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);

            // Passes the MAC that testSign expects for the same input and trailing argument, and
            // expects "1" back.
            String str = ki.verify("A000000000006685",IKms.DES_MAC,"1122334455667788","4A446D13","0000000000000000",Host);
            assertEquals(str,"1");
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println("testVerify "+e.getMessage());
        }
    }

    public void testDecryptEncrypt(){
        System.out.print("testDecryptEncrypt start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Both sides use the same key id and algorithm, and the input is expected back
            // unchanged.
            String str = ki.decryptEncrypt("A000000000006685",IKms.DES_ECB,"A000000000006685",IKms.DES_ECB,"1122334455667788",Host);
            assertEquals(str,"1122334455667788");
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println("testDecryptEncrypt "+e.getMessage());
        }
    }

    /**
     * The "atest" prefix keeps JUnit from running this method. The second argument is three
     * 32-hex-character parts joined by '|'.
     */
    public void atestGenerateCompKey(){
        System.out.print("testGenerateCompKey start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            String str = ki.generateCompKey("A000000000006685",
                    "00112233445566778899AABBCCDDEEFF|FFEEDDCCBBAA99887766554433221100|4433221100FFEEDDCCBBAA9988776655",Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    public void atestImportrsa(){
        System.out.print("testImportrsa start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Skipped by JUnit. The second argument is eight hex parts joined by '|'.
            String str = ki.importrsa("A000000000006685",
                    "00A3079A90DF0DFD72AC090CCC2A78B87413133E40759C98FAF8204F358A0B263C6770E783A93B6971B73779D2717BE83477CF|03|"+
                            "6CAFBC6094B3FE4C72B0B332C6FB25A2B76229804E6865FCA45A74DF0F8FB8413B52C0D0E53D9B590FF19BE79F49DD21E5EB|00CF2035028B9D869840B41666B42E92EA0DA3B43204B5CFCE91|"+
                            "00C97FB1F027F453F6341233EAAAD1D9353F6C42D08866B1D05F|008A1578AC5D13AF102B22B999CD7461F15E6D22CC0323DFDF0B|008655214AC54D8D4ECD6177F1C73690CE2A482C8B0599CBE03F|"+
                            "0083EFEFB8A9A40D1DB6ED98AD84ED1335DCC108F322D057CF8D",Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    public void atestGenerateKey(){
        System.out.print("testGenerateCompKey start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Skipped by JUnit. Its second argument is the 32-hex-character value that testgetkey
            // expects for the same key id.
            String str = ki.generateKey("A000000000006685",
                    "4061E28AF68BAB654171B37EA5DEAD0F",Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    public void atestGeneratersa(){
        System.out.print("testImportrsa start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Skipped by JUnit; both arguments are passed as literal strings.
            String str = ki.generatersa("1024", "private|public", Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    /**
     * Runs under JUnit with every suite pass, so the key it targets is acted on each time; that key
     * is its own, not the one the other tests use.
     */
    public void testDestroyKey(){
        System.out.print("testImportrsa start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Passes "1" as the second argument; the returned string is only printed, never
            // checked.
            String str = ki.destroyKey("A000000000003567","1",Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    public void atestQuerypublickey(){
        System.out.print("testImportrsa start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Skipped by JUnit; the result is printed without any check.
            String str = ki.querypublickey("A000000000006685",Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    public void atestModifykey(){
        System.out.print("testImportrsa start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Skipped by JUnit; the second argument is 32 lowercase hex characters.
            String str = ki.modifykey("A000000000006685","40a68beceae6133611c1efccb9f0f601",Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }

    /**
     * Also runs under JUnit on every pass, on a key of its own; its log text reads "testImportrsa"
     * and "generateCompKey" whatever it does.
     */
    public void testModifyCompkey(){
        System.out.print("testImportrsa start\n");
        IKms  ki = IKms.getInstance();
        try {
            ki.connect(Host,port,Host);
            // Three 32-character parts joined by '|', the same layout that atestGenerateCompKey
            // uses; the result is only printed.
            String str = ki.modifyCompkey("A000000000004622","11111111111111111111111111111111|11111111111111111111111111111111|11111111111111111111111111111111" ,Host);
            System.out.println("generateCompKey:"+str);
            ki.disconn(Host);
        } catch (IKmsException e) {
            System.out.println(" testEncrypt "+e.getMessage());
        }
    }
}
